/*
 * Drives monitoring from one session to the next. A new session first ends the previous one. Only
 * when monitoring is on in the replay configurations does it start the logging controller for the
 * new id, subscribe the controller to the analytics bus and let the sessions handler prune the
 * kept analytics. The subscription is the only state it holds.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus
import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.sessionreplay.configurations.ReplayConfigurations
import com.instabug.library.util.threading.OrderedExecutorService

/**
 * Runs the logging controller for each session while monitoring is on, feeds it the screenshot
 * analytics events, and clears the kept analytics when monitoring or the feature goes off.
 */
internal class MonitoringCoordinator(
    executor: OrderedExecutorService,
    private val loggingController: LoggingController,
    private val monitoringService: MonitoringService,
    config: MonitoringConfig.Entry,
    private val analyticsEventBus: InstabugEventBus<AnalyticsEvent>,
    private val configurations: ReplayConfigurations,
    private val sessionsHandler: MonitoringSessionsHandler
) : MonitoringDelegate {

    /**
     * Non-null only between a monitored onNewSession and the next endSession.
     */
    private var subscription: IBGDisposable? = null

    override fun onNewSession(sessionId: String) {
        // Runs even when monitoring is now off, so the previous session's subscription is always
        // dropped.
        endSession()
        if (!configurations.monitoringConfigurations) return
        loggingController.start(sessionId)
        subscription = analyticsEventBus.subscribe(loggingController)
        sessionsHandler.onNewSession(sessionId)
    }

    override fun endSession() {
        subscription?.dispose()
        subscription = null
        loggingController.shutdown()
    }

    override fun clear() {
        endSession()
        // An empty set keeps no session, so the analytics of every session are removed.
        monitoringService.retain(emptySet())
    }

    override fun updateMonitoringConfigurations(enabled: Boolean) {
        // Turning monitoring on does nothing here; the controller starts with the next
        // onNewSession.
        if (!enabled) clear()
    }

    override fun updateSessionConfigurations(configurations: SessionConfigurations) =
        loggingController.onConfigurations(configurations)

    override fun onError(error: MonitoringError) = loggingController.onError(error.throwable)
}
