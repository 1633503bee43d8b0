package com.instabug.library.sessionreplay

/**
 * A session's replay metadata: its id, start time, partial id and sync status.
 */
data class SessionInfo(
    val suuid: String,
    val startTime: Long,
    val partialId: UInt,
    val status: String
)
