package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.sessionreplay.model.SessionLog

/**
 * Counts what happens to a session's logs: their store outcomes and the errors met.
 */
internal interface LoggingMonitor {
    fun onLog(log: SessionLog, outcome: Int)

    fun onOutcome(outcome: Int)

    fun onError(throwable: Throwable?)
}
