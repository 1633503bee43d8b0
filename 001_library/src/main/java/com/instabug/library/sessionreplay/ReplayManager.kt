/*
 * store queues a write on the current span and hands the resulting future to the module's replay
 * state. The write itself asks the limiter, reports the status to the monitor and appends the log
 * only on 32.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.screenshot.analytics.ScreenshotsErrorCodes
import com.instabug.library.sessionreplay.di.SessionReplayModule
import com.instabug.library.sessionreplay.model.SessionLog
import com.instabug.library.sessionreplay.monitoring.LoggingController
import com.instabug.library.sessionreplay.monitoring.SessionStorageException
import com.instabug.library.util.extenstions.runOrLogAndReport
import com.instabug.library.util.threading.OrderedExecutorService
import java.io.IOException

/**
 * Writes the running session's logs, one JSON object a line, into its logs file as far as the
 * limiter allows. The writes run on the directories' queue, which the session end waits on.
 */
internal class ReplayManager(
    executor: OrderedExecutorService,
    private val directories: SessionReplayDirectories,
    private val limiter: LogStorageLimiter,
    private val monitor: LoggingController
) : ReplayStore, SessionReplayStore {

    override fun store(log: SessionLog) {
        runCatching {
            val future = directories.submitOnCurrentSpan { directory -> write(directory, log) }
            SessionReplayModule.replayState.setPendingLog(future)
        }.runOrLogAndReport("Failure while storing SR log", tag = "IBG-SR")
    }

    /**
     * Requires only a current span directory; the size limits are checked later, when the write
     * runs.
     */
    override fun isLogAllowed(log: SessionLog): Boolean = directories.getCurrentSpanDirectory() != null

    private fun write(directory: SessionDirectory, log: SessionLog) {
        val status = limiter.getLogStoreStatus(log)
        monitor.onLog(log, status)
        if (status != 32) return
        runCatching {
            // The line's size counts the trailing newline: a 99-byte JSON text gives 100 bytes for
            // the limiter.
            val line = (log.srJsonRep.toString() + "\n").toByteArray()
            directory.logsFile.apply { parentFile?.mkdirs() }.appendBytes(line)
            // The limiter is told only after the append succeeded.
            limiter.onLogStored(line.size)
        }.onFailure {
            // I/O errors reach the monitor as a no-storage storage exception and other errors as
            // they are; either way the failure is then logged and reported.
            monitor.onError(if (it is IOException) SessionStorageException(ScreenshotsErrorCodes.NO_STORAGE, it) else it)
        }.runOrLogAndReport("Failure while writing SR log", tag = "IBG-SR")
    }
}
