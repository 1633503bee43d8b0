package com.instabug.library.sessionreplay

import com.instabug.library.sessionreplay.model.SessionLog

/**
 * Stores a log in the running session.
 */
internal interface ReplayStore {
    fun store(log: SessionLog)
}
