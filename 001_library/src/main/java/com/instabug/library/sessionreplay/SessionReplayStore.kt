package com.instabug.library.sessionreplay

import com.instabug.library.sessionreplay.model.SessionLog

/**
 * Tells whether a log may go into the session store at all, limits aside.
 */
internal interface SessionReplayStore {
    fun isLogAllowed(log: SessionLog): Boolean
}
