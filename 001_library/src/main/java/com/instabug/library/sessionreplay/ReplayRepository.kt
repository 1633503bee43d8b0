/*
 * Replay session metadata, which this code queries by status strings such as OFFLINE and
 * READY_FOR_SYNC.
 */
package com.instabug.library.sessionreplay

/**
 * The stored sessions' metadata.
 */
internal interface ReplayRepository {
    fun insert(metadata: SessionInfo)

    val all: List<SessionInfo>

    fun getByStatuses(vararg statuses: String): List<SessionInfo>

    fun updateStatus(uuid: String, status: String)

    fun updateSyncStatus(uuids: List<String>, from: String, to: String)

    fun delete(uuid: String)
}
