package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.sessionV3.cache.SessionCacheManager

/**
 * Keeps the monitoring analytics of the new session and of the V3 sessions still kept, and drops
 * the rest.
 */
internal class MonitoringSessionsHandler(
    private val sessionCacheManager: SessionCacheManager,
    private val monitoringService: MonitoringService
) {
    fun onNewSession(sessionId: String) =
        monitoringService.retain(sessionCacheManager.querySessions().map { it.id }.toSet() + sessionId)
}
