/*
 * Requests to begin a session, automatic or not, or to end one.
 */
package com.instabug.library.model.v3Session

sealed class SessionEvent {
    data class BeginSession(val isAutomatic: Boolean) : SessionEvent()
    data class EndSession(val checkForForegroundServices: Boolean) : SessionEvent()
}
