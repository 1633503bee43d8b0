/*
 * Stores session replay metadata rows (suuid, start_time, partial_id, status) in the
 * session_replay_metadata table through an IBGDbManager. Every operation is wrapped in
 * runCatching: on failure, writes are logged and reported, and reads fall back to an empty list. A
 * null manager turns every write into a no-op and every read into an empty list. Private extension
 * helpers convert a SessionInfo to content values on the way in, and turn cursor rows back into
 * SessionInfo on the way out.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.internal.storage.cache.dbv2.IBGContentValues
import com.instabug.library.internal.storage.cache.dbv2.IBGCursor
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg
import com.instabug.library.internal.storage.cache.dbv2.asArgs
import com.instabug.library.internal.storage.cache.dbv2.getLong
import com.instabug.library.internal.storage.cache.dbv2.getString
import com.instabug.library.internal.storage.cache.dbv2.joinToArgs
import com.instabug.library.internal.storage.cache.dbv2.kDelete
import com.instabug.library.internal.storage.cache.dbv2.kQuery
import com.instabug.library.util.extenstions.getOrLogAndReport
import com.instabug.library.util.extenstions.runOrLogAndReport

internal class SessionMetadataDatabase(
    private val databaseManager: IBGDbManager?
) : ReplayRepository {

    override fun insert(metadata: SessionInfo) {
        runCatching {
            databaseManager?.insert(
                "session_replay_metadata",
                null,
                metadata.toContentValues()
            )
        }.runOrLogAndReport("Failed to insert SR session metadata")
    }

    override val all: List<SessionInfo>
        get() = runCatching {
            // use closes the cursor after the rows are read, even if mapping throws.
            databaseManager?.kQuery(
                table = "session_replay_metadata"
            )?.use {
                it.toSessionMetadataList()
            } ?: emptyList()
        }.getOrLogAndReport(emptyList(), "Failed to query SR sessions")

    /**
     * Returns rows whose status equals any of the given values, built as an IN clause by
     * buildStatusesWhereClause.
     */
    override fun getByStatuses(vararg statuses: String): List<SessionInfo> {
        return runCatching {
            databaseManager?.kQuery(
                table = "session_replay_metadata",
                where = buildStatusesWhereClause(*statuses)
            )?.use {
                it.toSessionMetadataList()
            } ?: emptyList()
        }.getOrLogAndReport(emptyList(), "Failed to query SR sessions metadata by status")
    }

    override fun updateStatus(uuid: String, status: String) {
        runCatching {
            val values = IBGContentValues().apply {
                put("status", status, true)
            }
            databaseManager?.update(
                "session_replay_metadata",
                values,
                "suuid = ?",
                listOf(IBGWhereArg(uuid, true))
            )
        }.runOrLogAndReport("Failed to update SR session metadata status")
    }

    /**
     * Only rows that are both in the uuid list and still in the from status move to the to status,
     * so rows already changed elsewhere are left untouched.
     */
    override fun updateSyncStatus(uuids: List<String>, from: String, to: String) {
        runCatching {
            val values = IBGContentValues().apply {
                put("status", to, true)
            }
            val where = "suuid in ${uuids.joinToArgs()} and status = ?"
            databaseManager?.update(
                "session_replay_metadata",
                values,
                where,
                uuids.map { IBGWhereArg(it, true) }.toMutableList().apply {
                    add(IBGWhereArg(from, true))
                }
            )
        }.runOrLogAndReport("Something went wrong when updating v3 sync status")
    }

    /**
     * Removes the metadata row matching this suuid.
     */
    override fun delete(uuid: String) {
        runCatching {
            databaseManager?.kDelete(
                table = "session_replay_metadata",
                where = "suuid = ?",
                whereArgs = listOf(IBGWhereArg(uuid, true))
            )
        }.runOrLogAndReport("Failed to delete SR session metadata")
    }

    private fun SessionInfo.toContentValues(): IBGContentValues = IBGContentValues().apply {
        put("suuid", suuid, true)
        put("start_time", startTime, true)
        // The UInt is widened to Long for storage and narrowed back with toUInt when read, so the
        // full UInt range survives the round trip.
        put("partial_id", partialId.toLong(), true)
        put("status", status, true)
    }

    private fun IBGCursor.toSessionMetadata(): SessionInfo = SessionInfo(
        suuid = getString("suuid"),
        startTime = getLong("start_time"),
        partialId = getLong("partial_id").toUInt(),
        status = getString("status")
    )

    private fun IBGCursor.toSessionMetadataList(): MutableList<SessionInfo> {
        val list = mutableListOf<SessionInfo>()
        // Reads every remaining row until moveToNext returns false, giving an empty list for an
        // empty result.
        while (moveToNext()) {
            list.add(toSessionMetadata())
        }
        return list
    }

    // Builds the "status IN (...)" clause together with its arguments
    private fun buildStatusesWhereClause(
        vararg statuses: String
    ) = statuses.toList().let {
        "status IN ${it.joinToArgs()}" to it.asArgs()
    }

}
