package com.instabug.library.model.v3Session

sealed class SessionStateUpdate {
    /**
     * Brings the running session's duration up to now; a rating dialog seen adds its time.
     */
    data class SessionStateUpdateOptions(val ratingDialogDurationMillis: Long = 0) : SessionStateUpdate()
}
