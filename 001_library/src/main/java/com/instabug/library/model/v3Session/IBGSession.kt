package com.instabug.library.model.v3Session

/**
 * A V3 session: [startTime] in epoch milliseconds with whether the app was in the background then.
 */
data class IBGSession(
    val id: String,
    val startTime: SessionStartTime,
    val partialId: UInt,
    val isAutomatic: Boolean,
    val durationMillis: Long = 0,
    val ratingDialogDurationMillis: Long = 0
)

data class SessionStartTime(val value: Long, val isBackground: Boolean)
