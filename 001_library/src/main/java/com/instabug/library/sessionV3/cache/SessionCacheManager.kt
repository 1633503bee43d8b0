/*
 * Stores V3 sessions and lets them be inserted, updated, read all at once and deleted by id.
 */
package com.instabug.library.sessionV3.cache

import com.instabug.library.model.v3Session.IBGSession

interface SessionCacheManager {
    fun insert(session: IBGSession)
    fun update(session: IBGSession)
    fun querySessions(): List<IBGSession>
    fun deleteSessions(sessionIds: List<String>)
}
