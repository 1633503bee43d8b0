package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.sessionreplay.model.SessionLog
import com.instabug.library.util.extenstions.log
import com.instabug.library.visualusersteps.ReproConfigurationsProvider

internal class SessionMonitor(
    private val dataStore: MonitoringService,
    private val configurationsProvider: ReproConfigurationsProvider
) : LoggingController {

    /**
     * Internal state used for analytics purposes
     *
     * It uses a nullable type because its value is reset
     * whenever the feature is stopped or shutdown.
     *
     * At the moment, the SessionMonitor is meant to sit
     * in charge of keeping analytics for a session, and
     * nothing else. So, it's fine for the [analytics]
     * to be nullable, as [SessionMonitor] handles this state
     * gracefully without crashing
     */
    private var analytics: AnalyticsState? = null

    // Outcomes sharing a bit with this mask are tracked
    private val loggingMask get() = 160

    /**
     * The mask is 160, which is bits 0x80 and 0x20. `and` binds tighter than `>`, so 0x81 and 0x21
     * pass while 0x40 is ignored entirely.
     */
    private fun isLoggable(outcome: Int) = outcome and loggingMask > 0

    private fun applyLog(log: SessionLog) {
        mutateAnalytics {
            when (log.logType) {
                "IBG_LOG" -> ibgLogCount++
                "NETWORK_LOG" -> networkLogCount++
                "USER_STEP" -> userStepCount++
                "SCREENSHOT" -> screenshotCount++
            }
        }
    }

    /**
     * Only outcomes carrying bit 0x80 change state: 129 marks the aggregate limit reached, 131
     * counts a logged entry, and 130 runs the caller's drop counter. An outcome of 0x21 passes
     * isLoggable but changes nothing here.
     */
    private fun applyOutcome(status: Int, onSessionStorageViolation: AnalyticsState.() -> Unit) {
        if (!hasStatusFlag(status)) return

        mutateAnalytics {
            when (status) {
                129 -> markAggregateLimitReached(true)
                131 -> loggedCount++
                130 -> onSessionStorageViolation()
            }
        }
    }

    private fun hasStatusFlag(status: Int) = status and 0x80 > 0

    private fun mutateAnalytics(operation: AnalyticsState.() -> Unit) =
        // Null means it hasn't started successfully
        // So, it's fine to SKIP any operation
        analytics?.operation()

    /**
     * Walks the cause chain and keeps the deepest SessionStorageException, or null if there is
     * none.
     */
    private fun findSessionException(e: Throwable) = generateSequence(e) {
        it.cause
    }.filterIsInstance<SessionStorageException>().lastOrNull()

    // LoggingController
    override fun start(sessionId: String) {
        "[Monitoring] Initializing logging controller".log("IBG-SR")

        // Replaces any earlier state, so counters restart for each session.
        analytics = AnalyticsState(sessionId)
    }

    override fun onLog(log: SessionLog, outcome: Int) {
        if (!isLoggable(outcome)) {
            // No log without analytics
            return
        }

        // The log is counted by type even when its outcome then counts as a drop.
        applyLog(log)

        // Status 130 here counts as a log drop, not an outcome drop.
        applyOutcome(outcome) { logDrops++ }

        // Persisted on every loggable call, whether or not a status flag applied. Skipped before
        // start and after shutdown.
        analytics?.copy()?.let { dataStore.persist(it) }
    }

    override fun onOutcome(outcome: Int) {
        if (!isLoggable(outcome)) {
            // No log without analytics
            return
        }
        // Every loggable outcome is counted before its status is applied.
        mutateAnalytics { outcomeCount++ }

        applyOutcome(outcome) { outcomeDrops++ }

        analytics?.copy()?.let { dataStore.persist(it) }
    }

    override fun onError(throwable: Throwable?) {
        // A null throwable records and persists nothing.
        throwable ?: return
        findSessionException(throwable)?.let { e ->
            mutateAnalytics {
                reproErrors.add(e.errorCode)
            }
        }

        // Persists even when the cause chain holds no storage exception.
        analytics?.copy()?.let { dataStore.persist(it) }
    }

    override fun onConfigurations(configurations: SessionConfigurations) {
        mutateAnalytics {
            reproErrors.addAll(configurations.errorCodes)
        }

        analytics?.copy()?.let { dataStore.persist(it) }
    }

    override fun shutdown() {
        "[Monitoring] Shutting down logging controller".log("IBG-SR")
        // Later calls do nothing until start runs again.
        analytics = null
    }

    override fun onNewEvent(event: AnalyticsEvent) {
        if (event is AnalyticsEvent.ScreenshotCaptureErrorEvent) {
            (if (configurationsProvider.isReproScreenshotsAvailable()) analytics else null)?.let {
                it.reproErrors.add(event.errorCode)
                analytics?.copy()?.let { copy -> dataStore.persist(copy) }
            }
        }
    }
}
