/*
 * Tags a list of session IDs as belonging to opened or closed sessions.
 */
package com.instabug.library.sessionV3.model

internal sealed class SessionIdsState(val sessionIds: List<String>) {
    class Opened(sessionIds: List<String>) : SessionIdsState(sessionIds)
    class Closed(sessionIds: List<String>) : SessionIdsState(sessionIds)
}
