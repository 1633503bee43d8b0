/*
 * Store of analytics keyed by session id; retain keeps the ids it is given and removes the others.
 */
package com.instabug.library.sessionreplay.monitoring

import org.json.JSONObject

/**
 * Keeps each session's monitoring analytics.
 */
internal interface MonitoringService {
    fun persist(analytics: AnalyticsState)

    fun read(sessionsIds: List<String>): Map<String, JSONObject>

    fun delete(sessionsIds: List<String>)

    fun retain(sessionsIds: Set<String>)
}
