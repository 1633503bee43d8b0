/*
 * Requests the running session's replay link, which arrives through the listener.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.OnSessionReplayLinkReady

internal interface ReplayHandle {
    fun requestSessionReplayLink(listener: OnSessionReplayLinkReady)
}
