/*
 * Reads the stored analytics through the monitoring service and wraps each one in IBGSessionData
 * under the "sr" key. Dropping data is passed straight to the service's delete.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.model.v3Session.IBGSessionData
import com.instabug.library.sessionV3.providers.FeatureSessionDataController
import com.instabug.library.sessionreplay.model.SRData

/**
 * Hands the V3 sessions the monitoring analytics kept for them, stamped with when they were
 * collected, and drops them once taken.
 */
internal class MonitoringSessionTracker(
    private val monitoringService: MonitoringService,
    private val timer: MonitoringTimer
) : FeatureSessionDataController {

    /**
     * Ids with no stored analytics are absent from the result. put adds the stamp to the
     * JSONObject that was read and returns that same object.
     */
    override fun collectSessionsData(sessionsIds: List<String>): Map<String, IBGSessionData> =
        monitoringService.read(sessionsIds).mapValues { (_, analytics) ->
            IBGSessionData(FEATURE_KEY, analytics.put("collected_at", timer.currentTimeMillis()))
        }

    override fun dropSessionData(sessionsIds: List<String>) = monitoringService.delete(sessionsIds)

    /**
     * Null when the session has nothing stored; unlike collectSessionsData, it adds no
     * collected_at stamp.
     */
    override fun collectSessionReplayData(sessionId: String): SRData? =
        monitoringService.read(listOf(sessionId))[sessionId]?.let { SRData(sessionId, it) }

    private companion object {
        /**
         * The key that the analytics appear under in IBGSessionData.
         */
        const val FEATURE_KEY = "sr"
    }
}
