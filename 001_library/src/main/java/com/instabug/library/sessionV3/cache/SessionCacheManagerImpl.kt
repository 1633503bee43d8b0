/*
 * Maps each IBGSession to one row of v3_sessions and back. Every operation calls the database
 * function again and runs inside runCatching, so a failure is handled by the reporting helpers and
 * querySessions then returns an empty list. Booleans are stored as 1 or 0 and partialId as a Long.
 */
package com.instabug.library.sessionV3.cache

import com.instabug.library.internal.storage.cache.dbv2.IBGContentValues
import com.instabug.library.internal.storage.cache.dbv2.IBGCursor
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg
import com.instabug.library.internal.storage.cache.dbv2.asArgs
import com.instabug.library.internal.storage.cache.dbv2.joinToArgs
import com.instabug.library.internal.storage.cache.dbv2.kDelete
import com.instabug.library.internal.storage.cache.dbv2.kQuery
import com.instabug.library.model.v3Session.IBGSession
import com.instabug.library.model.v3Session.SessionStartTime
import com.instabug.library.internal.storage.cache.dbv2.getLong
import com.instabug.library.util.extenstions.getOrLogAndReport
import com.instabug.library.internal.storage.cache.dbv2.getString
import com.instabug.library.util.extenstions.runOrLogAndReport

/**
 * V3 sessions in the table `v3_sessions` until they are synced. Database errors are logged and
 * reported, never thrown.
 */
internal class SessionCacheManagerImpl(private val database: () -> IBGDbManager) : SessionCacheManager {

    /**
     * A new row goes in under session_id; what happens when that id is already there depends on
     * the database manager.
     */
    override fun insert(session: IBGSession) {
        runCatching { database().insert(TABLE, null, session.toContentValues()) }
            .runOrLogAndReport("Failed to insert V3 session")
    }

    override fun update(session: IBGSession) {
        runCatching {
            // Rewrites every column of the row whose session_id matches; when no row matches,
            // nothing changes.
            database().update(TABLE, session.toContentValues(), "session_id = ?", listOf(IBGWhereArg(session.id, true)))
        }.runOrLogAndReport("Failed to update V3 session")
    }

    /**
     * Returns the rows in ascending start_time order; use closes the cursor, and a null cursor
     * gives an empty list.
     */
    override fun querySessions(): List<IBGSession> = runCatching {
        database().kQuery(TABLE, orderBy = "start_time")?.use { cursor ->
            generateSequence { cursor.takeIf { it.moveToNext() }?.toSession() }.toList()
        } ?: emptyList()
    }.getOrLogAndReport(emptyList(), "Failed to query V3 sessions")

    override fun deleteSessions(sessionIds: List<String>) {
        // The id list yields both the IN clause text and its arguments, so both come from the same
        // list in the same order.
        runCatching { database().kDelete(TABLE, "session_id IN ${sessionIds.joinToArgs()}", sessionIds.asArgs()) }
            .runOrLogAndReport("Failed to delete V3 sessions")
    }

    private fun IBGSession.toContentValues() = IBGContentValues().apply {
        put("session_id", id, true)
        put("start_time", startTime.value, true)
        put("background", if (startTime.isBackground) 1L else 0L, true)
        // toLong on a UInt keeps the value unsigned, so 4294967295u is stored as 4294967295, never
        // as a negative number.
        put("partial_id", partialId.toLong(), true)
        put("automatic", if (isAutomatic) 1L else 0L, true)
        put("duration", durationMillis, true)
        put("rating_dialog_duration", ratingDialogDurationMillis, true)
    }

    /**
     * Each column is read by name. background and automatic are true only for exactly 1, and
     * toUInt takes the low 32 bits, which gives back the partialId that was written.
     */
    private fun IBGCursor.toSession() = IBGSession(
        id = getString("session_id"),
        startTime = SessionStartTime(getLong("start_time"), getLong("background") == 1L),
        partialId = getLong("partial_id").toUInt(),
        isAutomatic = getLong("automatic") == 1L,
        durationMillis = getLong("duration"),
        ratingDialogDurationMillis = getLong("rating_dialog_duration")
    )

    private companion object {
        const val TABLE = "v3_sessions"
    }
}
