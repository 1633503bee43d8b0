/*
 * Entry points for monitoring: session starts and ends, configuration changes and errors.
 * MonitoringCoordinator implements them.
 */
package com.instabug.library.sessionreplay.monitoring

/**
 * Session replay's monitoring across sessions.
 */
internal interface MonitoringDelegate {
    fun onNewSession(sessionId: String)

    fun endSession()

    fun clear()

    fun updateMonitoringConfigurations(enabled: Boolean)

    fun updateSessionConfigurations(configurations: SessionConfigurations)

    fun onError(error: MonitoringError)
}
