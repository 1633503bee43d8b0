/*
 * Tracks at most one running session in memory and mirrors each change into the session cache
 * through tasks on the ordered executor. Begin and end events arrive through handleEvent, and
 * duration and dialog updates arrive through updateSessionState. All of these run synchronized on
 * the object, so they never interleave. Ending a session writes its final duration, posts FINISH
 * and a finished event, and then starts the sync job.
 */
package com.instabug.library.sessionV3.manager

import android.app.ActivityManager
import android.content.Context
import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.SessionStateEventBus
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.coreeventbus.SdkCoreEventBus
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.model.session.SessionState
import com.instabug.library.model.v3Session.IBGSession
import com.instabug.library.model.v3Session.IBGSessionMapper
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.model.v3Session.SessionStartTime
import com.instabug.library.model.v3Session.SessionStateUpdate
import com.instabug.library.sessionV3.di.SessionV3Module
import java.util.UUID
import kotlin.random.Random

/**
 * Keeps the running V3 session: begins and ends it, keeps it in the cache, announces it on the
 * SDK core event bus and has ended sessions synced.
 */
object SessionV3Manager {
    /**
     * Volatile because other threads read it, such as the sync job when it excludes the running
     * id; it is only written inside the synchronized methods.
     */
    @Volatile
    var currentSession: IBGSession? = null
        private set

    private val cacheManager get() = SessionV3Module.sessionCacheManager

    /**
     * Cache work is queued under the same key the sync job uses, so the final update from
     * endSession is queued ahead of the sync that endSession starts.
     */
    private fun onCacheExecutor(task: () -> Unit) =
        CoreServiceLocator.getOrderedExecutor().execute(SessionV3Module.EXECUTOR_KEY, task)

    @Synchronized
    fun handleEvent(event: SessionEvent) {
        when (event) {
            is SessionEvent.BeginSession -> beginSession(event.isAutomatic)
            is SessionEvent.EndSession -> endSession(event.checkForForegroundServices)
        }
    }

    @Synchronized
    fun updateSessionState(update: SessionStateUpdate) {
        val session = currentSession ?: return
        // Duration is recomputed from the start time, while dialog time accumulates: started at
        // 1000, now 61000, with 2000 stored and 3000 added, gives 60000 and 5000.
        val updated = when (update) {
            is SessionStateUpdate.SessionStateUpdateOptions -> session.copy(
                durationMillis = System.currentTimeMillis() - session.startTime.value,
                ratingDialogDurationMillis = session.ratingDialogDurationMillis + update.ratingDialogDurationMillis
            )
        }
        currentSession = updated
        onCacheExecutor { cacheManager.update(updated) }
    }

    private fun beginSession(isAutomatic: Boolean) {
        // A second begin while a session runs is ignored, as is any begin while V3 sessions are
        // disabled.
        if (currentSession != null || !SessionV3Module.sessionConfigurations.isV3SessionEnabled) return
        val startTime = SessionStartTime(System.currentTimeMillis(), SessionV3Module.foregroundProvider.isAppInBackground())
        val session = IBGSession(UUID.randomUUID().toString(), startTime, Random.nextInt().toUInt(), isAutomatic)
        currentSession = session
        onCacheExecutor { cacheManager.insert(session) }
        SessionStateEventBus.getInstance().post(SessionState.START)
        if (!startTime.isBackground) SdkCoreEventBus.post(IBGSessionMapper.getAsForegroundStartEvent(session))
        CoreServiceLocator.getScreenOffMonitorController().triggerScreenOffCheck()
    }

    private fun endSession(checkForForegroundServices: Boolean) {
        val session = currentSession ?: return
        // When this check is asked for, a running foreground service of this app keeps the session
        // open.
        if (checkForForegroundServices && hasForegroundService()) return
        val ended = session.copy(durationMillis = System.currentTimeMillis() - session.startTime.value)
        // Cleared before the sync starts, so the sync no longer treats this session as the running
        // one and sends it.
        currentSession = null
        onCacheExecutor { cacheManager.update(ended) }
        SessionStateEventBus.getInstance().post(SessionState.FINISH)
        SdkCoreEventBus.post(IBGSdkCoreEvent.V3Session.V3SessionFinished)
        SessionV3Module.syncJob.start()
    }

    @Suppress("DEPRECATION")
    private fun hasForegroundService(): Boolean {
        val context = Instabug.getApplicationContext() ?: return false
        // Without a context or an activity manager, no service is assumed, so the session ends.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return false
        return activityManager.getRunningServices(Int.MAX_VALUE).orEmpty()
            .any { it.foreground && it.service.packageName == context.packageName }
    }
}
