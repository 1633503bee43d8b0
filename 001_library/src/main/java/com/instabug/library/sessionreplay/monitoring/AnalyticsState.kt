/*
 * Holds one session's monitoring counters, which are changed in place, and turns them into the
 * JSON object that SchedulerMonitor.persist stores. Every counter starts at zero and the error set
 * starts empty.
 */
package com.instabug.library.sessionreplay.monitoring

import org.json.JSONArray
import org.json.JSONObject

/**
 * A session's monitoring counts.
 */
internal data class AnalyticsState(
    val sessionId: String,
    var ibgLogCount: Int = 0,
    var networkLogCount: Int = 0,
    var userStepCount: Int = 0,
    var screenshotCount: Int = 0,
    var loggedCount: Int = 0,
    var logDrops: Int = 0,
    var outcomeCount: Int = 0,
    var outcomeDrops: Int = 0,
    var aggregateLimitReached: Boolean = false,
    val reproErrors: MutableSet<String> = mutableSetOf()
) {
    /**
     * Sets the flag to the value passed, so passing false clears a flag set earlier.
     */
    fun markAggregateLimitReached(reached: Boolean) {
        aggregateLimitReached = reached
    }

    /**
     * Builds a new JSONObject on each call. The repro errors are sorted, so a set holding "b" and
     * "a" is written as ["a","b"] whatever order they were added in.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("session_id", sessionId)
        .put("ibg_logs", ibgLogCount)
        .put("network_logs", networkLogCount)
        .put("user_steps", userStepCount)
        .put("screenshots", screenshotCount)
        .put("logged", loggedCount)
        .put("log_drops", logDrops)
        .put("outcomes", outcomeCount)
        .put("outcome_drops", outcomeDrops)
        .put("aggregate_limit_reached", aggregateLimitReached)
        .put("repro_errors", JSONArray(reproErrors.sorted()))
}
