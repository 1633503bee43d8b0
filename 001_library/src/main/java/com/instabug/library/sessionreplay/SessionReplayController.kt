/*
 * Lifecycle type that SessionReplayConfig implements to log state changes.
 */
package com.instabug.library.sessionreplay

internal interface SessionReplayController : ReplayLifecycle
