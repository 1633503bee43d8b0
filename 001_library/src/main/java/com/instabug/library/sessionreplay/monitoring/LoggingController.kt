package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import com.instabug.library.screenshot.analytics.AnalyticsEvent

/**
 * A [LoggingMonitor] kept for one session at a time, from [start] to [shutdown].
 */
internal interface LoggingController : LoggingMonitor, Subscriber<AnalyticsEvent> {
    fun start(sessionId: String)

    fun onConfigurations(configurations: SessionConfigurations)

    fun shutdown()
}
