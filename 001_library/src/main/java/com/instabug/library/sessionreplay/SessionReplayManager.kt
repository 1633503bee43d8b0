/*
 * Runs the session replay lifecycle by queuing all work on one ordered executor under a single
 * tag. SDK core events, feature configuration changes and session sync results each run in turn
 * there, so the mutable fields below are shared without locks. A foreground session start records
 * a link id, points span storage at the new session, starts the limiter and inserts a RUNNING
 * record. A finish waits for pending log writes and then clears that state. Old RUNNING records
 * are moved to OFFLINE, and a Closed sync result moves OFFLINE records to READY_FOR_SYNC before
 * the sync job starts.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.InstabugNetworkJob
import com.instabug.library.OnSessionReplayLinkReady
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.V3SessionSyncResultEventBus
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.internal.filestore.FileOperation
import com.instabug.library.model.v3Session.IBGSessionMapper
import com.instabug.library.sessionV3.manager.SessionV3Manager
import com.instabug.library.sessionV3.model.SessionIdsState
import com.instabug.library.sessionreplay.monitoring.MonitoringDelegate
import com.instabug.library.sessionreplay.monitoring.MonitoringError
import com.instabug.library.sessionreplay.monitoring.SessionConfigurations
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import com.instabug.library.util.extenstions.log
import com.instabug.library.util.extenstions.runOrLogAndReport
import com.instabug.library.util.threading.OrderedExecutorService
import com.instabug.library.visualusersteps.ReproCapturingProxy
import io.reactivex.disposables.Disposable
import java.util.concurrent.Future

/**
 * Each ReplayState override only queues a task on the ordered executor and returns, catching,
 * reporting and logging any Throwable inside that task.
 */
internal class SessionReplayManager(
    dependencies: ReplayComponent
) : ReplayState {

    private val spanManager = dependencies.sessionStorage
    private val syncJob: InstabugNetworkJob = dependencies.replayDependencies
    private val limiter = dependencies.logStorageLimiter
    private val executor: OrderedExecutorService = dependencies.executor

    private val sessionStore = dependencies.replayRepository
    /**
     * Passed into FinalizeOldSessionsOperation each time old sessions are finalized.
     */
    private val fileOperation: FileOperation<SessionDirectory, Boolean> = dependencies.eventSource
    private val configurations = dependencies.replayConfiguration
    private val capturingProxy: ReproCapturingProxy = dependencies.reproProxy
    private var monitor: MonitoringDelegate = dependencies.monitoringDelegate

    private val stateHandler = dependencies.replayLifecycle


    /**
     * Set by setPendingLog, then awaited and cleared by endRunningSession, so teardown waits for
     * the last log write handed in.
     */
    private var pendingLogsFuture: Future<*>? = null

    /**
     * Holds "<startTime>-<partialId>" of the running foreground session and is null when none
     * runs; buildSessionLink returns null while it is null.
     */
    private var currentSessionLinkId: String? = null

    /**
     * Snapshot of configurations.isEnabled taken only on a foreground start event; it is paired
     * with the live configurations in every SessionConfigurations sent to the monitor.
     */
    private var isFeatureEnabled: Boolean = false


    private val syncEventBus: V3SessionSyncResultEventBus = dependencies.sessionV3EventBus


    private val replayDelegate: ReplayDelegate = dependencies.replayDelegate

    /**
     * Non-null while subscribed; subscribeToSyncEvents checks it so repeated enabling never
     * registers a second listener.
     */
    private var eventSubscription: Disposable? = null

    /**
     * If the feature or V3 sessions are disabled here, subscription can still happen later through
     * handleFeatureConfigChanges.
     */
    init {
        executor.execute(ORDERED_EXECUTOR_TAG) {
            try {
                if (configurations.isEnabled && InstabugCore.isV3SessionEnabled()) {
                    subscribeToSyncEvents()
                }
            } catch (
                t: Throwable,
            ) {
                val error =
                    constructErrorMessage("Something went wrong while Initializing SRDelegate", t)

                InstabugCore.reportError(
                    t,
                    error,
                )
                InstabugSDKLogger.e(TAG, error, t)
            }
        }
    }

    private fun subscribeToSyncEvents() {
        // Queued rather than run inline, so when called from an executor task the subscription
        // happens after that task finishes.
        executor.execute(ORDERED_EXECUTOR_TAG) {
            try {
                if (eventSubscription == null) {
                    eventSubscription = syncEventBus.subscribe { result ->
                        executor.execute(ORDERED_EXECUTOR_TAG) {
                            try {
                                handleSyncResult(result)
                            } catch (t: Throwable) {
                                val error = constructErrorMessage("Something went wrong while handling V3SessionSyncResult", t)
                                InstabugCore.reportError(t, error)
                                InstabugSDKLogger.e(TAG, error, t)
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                val error = constructErrorMessage("Something went wrong while subscribing to V3SessionSyncEventBus", t)
                InstabugCore.reportError(t, error)
                InstabugSDKLogger.e(TAG, error, t)
            }
        }
    }

    private fun handleSyncResult(result: SessionIdsState) {
        when (result) {
            is SessionIdsState.Closed -> {
                // Finalizing first turns non-current RUNNING records into OFFLINE, so they are
                // included in the OFFLINE to READY_FOR_SYNC update below.
                finalizeOldSessions()
                sessionStore.updateSyncStatus(
                    result.sessionIds,
                    from = OFFLINE,
                    to = READY_FOR_SYNC
                )
                syncJob.start()
            }

            is SessionIdsState.Opened -> {
                // Each id is deleted in turn, and each call waits for its file deletion before
                // removing the store record.
                for (id in result.sessionIds) {
                    deleteSession(id)
                }
            }
        }
    }

    private fun unsubscribeFromSyncEvents() {
        executor.execute(ORDERED_EXECUTOR_TAG) {
            try {
                eventSubscription?.dispose()
                // Clearing the field lets a later subscribeToSyncEvents create a fresh
                // subscription.
                eventSubscription = null
            } catch (t: Throwable) {
                val error = constructErrorMessage("Something went wrong while unsubscribing from V3SessionSyncEventBus", t)
                InstabugCore.reportError(t, error)
                InstabugSDKLogger.e(TAG, error, t)
            }
        }
    }

    private fun handleV3SessionEvent(event: IBGSdkCoreEvent.V3Session) {
        when (event) {
            is IBGSdkCoreEvent.V3Session.V3StartedInForeground -> {
                // The snapshot is refreshed before startSession so the SessionConfigurations built
                // there use it.
                isFeatureEnabled = configurations.isEnabled
                startSession(event)
            }

            IBGSdkCoreEvent.V3Session.V3SessionFinished -> {
                endRunningSession()
            }

            else -> { /* No-op */
            }
        }
    }

    /**
     * Fetched features only refresh monitoring settings; no session is started or stopped.
     */
    private fun updateMonitorConfig() {
        monitor.updateMonitoringConfigurations(configurations.monitoringConfigurations)
    }

    private fun handleFeatureConfigChanges() {
        log("== Handling feature configuration changes")

        // Settings modes are applied first so the configurations read below are current.
        applyReproConfigs()
        val recentSessionConfigurations = SessionConfigurations(configurations, isFeatureEnabled)
        monitor.updateSessionConfigurations(recentSessionConfigurations)
        val newFeatureState = configurations.isEnabled
        stateHandler.onFeatureStateChanged(newFeatureState)
        val isV3SessionEnabled = InstabugCore.isV3SessionEnabled()

        // Both flags must be true; if either is false, the cleanup branch runs.
        if (newFeatureState && isV3SessionEnabled) {
            subscribeToSyncEvents()
            startNewSession()
        } else {
            log("== Feature is disabled, cleansing old files")
            // Link id and span id are cleared before files are deleted, so no link or new write
            // targets a session being removed.
            currentSessionLinkId = null
            spanManager.setCurrentSpanId(null)
            limiter.stop()
            monitor.clear()
            deleteStoredSessions()
            // The unsubscribe is itself queued, so it runs after this task completes.
            unsubscribeFromSyncEvents()
        }

    }

    private fun startNewSession() {
        // An existing span directory means a session is already recording, so enabling the feature
        // twice does not restart it.
        if (spanManager.getCurrentSpanDirectory() != null) {
            log("== A session already running, aborting session starting attempt")
            return
        }
        // Only a current V3 session started in the foreground qualifies; it is mapped to the same
        // event type the bus delivers so startSession handles both paths.
        val newSession = SessionV3Manager.currentSession?.takeIf { !it.startTime.isBackground }
        val sessionStartEvent =
            newSession?.let {
                IBGSessionMapper.getAsForegroundStartEvent(it)
            }

        if (sessionStartEvent != null) {
            startSession(sessionStartEvent)
        } else {
            log("== Starting new session is not possible, v3 is not started")
        }
    }

    /**
     * Unmatched event types are ignored.
     */
    override fun onNewEvent(event: IBGSdkCoreEvent) {
        executor.execute(ORDERED_EXECUTOR_TAG) {
            try {
                when (event) {
                    is IBGSdkCoreEvent.V3Session -> handleV3SessionEvent(event)

                    is IBGSdkCoreEvent.FeaturesFetched -> updateMonitorConfig()

                    is IBGSdkCoreEvent.ReproState -> handleModesChanged(event.modesMap)

                    else -> { /* No-op */
                    }
                }
            } catch (t: Throwable) {
                val error = constructErrorMessage("Failure while handling new event", t)
                InstabugCore.reportError(t, error)
                InstabugSDKLogger.e(TAG, error, t)
            }
        }
    }

    override fun onFeatureConfigurationsChanged() {
        executor.execute(ORDERED_EXECUTOR_TAG) {
            try {
                log("Feature configurations changed, processing new configurations")
                handleFeatureConfigChanges()
            } catch (t: Throwable) {
                val error = constructErrorMessage("Failure while handling runtime configurations", t)
                InstabugCore.reportError(t, error)
                InstabugSDKLogger.e(TAG, error, t)
            }
        }
    }

    override fun setPendingLog(future: Future<*>) {
        executor.execute(ORDERED_EXECUTOR_TAG) {
            try {
                // A future handed in after a finish was queued is stored after that teardown and
                // only awaited at the next finish.
                pendingLogsFuture = future
            } catch (t: Throwable) {
                val error = constructErrorMessage("Failure while setting pending log", t)
                InstabugCore.reportError(t, error)
                InstabugSDKLogger.e(TAG, error, t)
            }
        }
    }

    override fun requestSessionReplayLink(listener: OnSessionReplayLinkReady) {
        executor.execute(ORDERED_EXECUTOR_TAG) {
            try {
                // The listener is called on the executor thread and receives null when no base URL
                // or no running session exists.
                listener.onSessionReplayLinkReady(buildSessionLink())
            } catch (t: Throwable) {
                val error = constructErrorMessage(
                    "Error while getting running session composite id",
                    t
                )
                InstabugCore.reportError(t, error)
                InstabugSDKLogger.e(TAG, error, t)
            }
        }
    }


    /**
     * Updates configurations, monitor and capturing proxy only; the running session is neither
     * started nor stopped here.
     */
    private fun handleModesChanged(modeMap: Map<Int, Int>) {
        log("Repro configurations changed, processing new configurations")
        configurations.handle(modeMap)
        val recentSessionConfigurations = SessionConfigurations(configurations, isFeatureEnabled)
        monitor.updateSessionConfigurations(recentSessionConfigurations)
        capturingProxy.evaluate(configurations)
    }

    private fun deleteStoredSessions() {
        // Ids are collected before deletion so the store is not iterated while records are
        // removed.
        val sessionsIds = sessionStore.all.map { it.suuid }
        for (id in sessionsIds) {
            deleteSession(id)
        }
    }

    private fun deleteSession(sessionId: String) {
        // get() waits for the file deletion; if it throws, the store record is not deleted and the
        // error reaches the caller's catch.
        spanManager.submitOnSessionReplayDirectory(
            DeleteSessionFilesOperation(sessionId)
        ).get()
        sessionStore.delete(sessionId)
    }

    private fun endRunningSession() {
        log("Running session ended, waiting on pending logs")
        // Blocks the ordered executor until pending logs are written, so teardown never runs while
        // a log write for this session is still in flight. The teardown then runs in this same
        // task, before a session start that is already queued.
        pendingLogsFuture?.get()
        // Cleared so the next finish does not wait on an already completed future.
        pendingLogsFuture = null
        run {
            try {
                log("Ending running session")
                // State is cleared before finalizing, so the link and span no longer point at the
                // ended session.
                currentSessionLinkId = null
                limiter.stop()
                spanManager.setCurrentSpanId(null)
                monitor.endSession()
                finalizeOldSessions()
            } catch (t: Throwable) {
                val error = constructErrorMessage(
                    "Failure while ending running session",
                    t
                )
                InstabugCore.reportError(t, error)
                InstabugSDKLogger.e(TAG, error, t)
            }
        }
    }

    private fun startSession(sessionStartEvent: IBGSdkCoreEvent.V3Session.V3StartedInForeground) {
        log("New session is starting")
        applyReproConfigs()

        // Repro configs are applied even when the start aborts, so the capturing proxy still sees
        // current modes.
        if (!configurations.isEnabled) {
            log("== Feature disabled, aborting starting process")
            return
        }

        // For example, startTime 1000 and partialId "p7" give "1000-p7".
        currentSessionLinkId = "${sessionStartEvent.startTime}-${sessionStartEvent.partialId}"

        monitor.apply {
            onNewSession(sessionStartEvent.uuid)
            updateSessionConfigurations(
                SessionConfigurations(configurations, isFeatureEnabled)
            )
        }

        // The span id is set before the cleanup task is submitted and before the limiter starts
        // with that task's future.
        spanManager.setCurrentSpanId(sessionStartEvent.uuid)

        val cleanupFuture = spanManager.submitOnAllSpans(CleanupSpansOperation())
        limiter.start(cleanupFuture)

        // The new session's record is inserted only after this, so it cannot be finalized by this
        // call.
        finalizeOldSessions()
        replayDelegate.onSessionStarted()

        sessionStore.insert(sessionStartEvent.toSrMetaData())

        // Started after the insert, so the new RUNNING record already exists when the job runs.
        syncJob.start()
    }

    /**
     * Every failure is caught by runCatching, sent to the monitor as a MonitoringError, then
     * passed to runOrLogAndReport; nothing is thrown to the caller.
     */
    private fun finalizeOldSessions() {
        val result = kotlin.runCatching {
            log("== Finalizing old sessions")
            val runningSessionsIdsList =
                sessionStore.getByStatuses(RUNNING).map { it.suuid }

            val currentSessionId = SessionV3Manager.currentSession?.id
            // For example, RUNNING records s1 and s2 with current session s2 leave only s1 to
            // finalize.
            val oldSessionsIdsList = runningSessionsIdsList.filter { it != currentSessionId }

            val finalizedSessions = spanManager.submitOnSessionReplayDirectory(
                FinalizeOldSessionsOperation(
                    sessionsIds = oldSessionsIdsList,
                    fileOperation = fileOperation
                )
            ).get()

            // Only ids returned by the operation become OFFLINE; a null result updates nothing.
            finalizedSessions?.forEach { id ->
                sessionStore.updateStatus(id, OFFLINE)
            }
        }

        result.exceptionOrNull()?.let { MonitoringError(it) }?.let { monitor.onError(it) }
        result.runOrLogAndReport("Error finalizing old SR sessions")
    }

    /**
     * New records start as RUNNING, which finalizeOldSessions picks up once the session is no
     * longer current.
     */
    private fun IBGSdkCoreEvent.V3Session.V3StartedInForeground.toSrMetaData(): SessionInfo {
        return SessionInfo(
            suuid = uuid,
            startTime = startTime,
            partialId = partialId,
            status = RUNNING
        )
    }

    private fun applyReproConfigs() {
        SettingsManager
            .getInstance()
            .reproConfigurations
            ?.modesMap
            ?.let { configurations.handle(it) }

        // Evaluated even when settings hold no repro configurations, using the configurations as
        // they stand.
        capturingProxy.evaluate(configurations)
    }

    private fun buildSessionLink(): String? {
        val baseUrl = configurations.baseUrl
        val linkId = currentSessionLinkId
        // For example, base B and link id "1000-p7" give "B/1000-p7?utm_source=sdk".
        return if (baseUrl != null && linkId != null) {
            "%s/%s?utm_source=sdk".format(
                baseUrl,
                linkId,
            )
        } else {
            null
        }
    }

    private companion object {
        const val ORDERED_EXECUTOR_TAG = "SR-ordered-exec"
        const val TAG = "IBG-SR"
        /**
         * Status strings stored in sessionStore; records move from RUNNING to OFFLINE to
         * READY_FOR_SYNC.
         */
        const val RUNNING = "RUNNING"
        const val OFFLINE = "OFFLINE"
        const val READY_FOR_SYNC = "READY_FOR_SYNC"
    }
}
