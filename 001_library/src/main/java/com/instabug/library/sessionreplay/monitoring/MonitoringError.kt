/*
 * Wraps a throwable so it can be passed to MonitoringDelegate.onError.
 */
package com.instabug.library.sessionreplay.monitoring

internal class MonitoringError(val throwable: Throwable)
