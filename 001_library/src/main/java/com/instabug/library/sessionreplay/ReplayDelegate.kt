/*
 * Called on session start; ReplayDependencies and PeriodicReplayDelegate implement it.
 */
package com.instabug.library.sessionreplay

internal interface ReplayDelegate {
    fun onSessionStarted()
}
