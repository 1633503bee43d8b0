/*
 * Declares storing a session's experiments and looking them up for a list of session serials.
 */
package com.instabug.library.sessionV3.cache

import com.instabug.library.model.v3Session.SessionExperiments

interface SessionExperimentsCacheManager {
    fun insert(experiments: SessionExperiments)
    fun queryExperiments(sessionsSerials: MutableList<Long>): Map<Long, SessionExperiments>
}
