/*
 * Receives the news that session replay was switched on or off.
 */
package com.instabug.library.sessionreplay

internal interface ReplayLifecycle {
    fun onFeatureStateChanged(enabled: Boolean)
}
