/*
 * Saves session replay screenshots in two stages. saveScreenshot scales the bitmap on the calling
 * thread, then queues a ScreenshotStoreTask on the ordered executor under the key SR-ordered-exec.
 * The task calls storeScreenshot, which checks the session store and the limiter, reports the
 * limiter status to the monitor, and writes through the directory's current span. The written byte
 * count is fed back to the limiter, and errors at either stage are reported and logged rather than
 * thrown.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.core.InstabugCore
import com.instabug.library.sessionreplay.bitmap.BitmapCompressor
import com.instabug.library.sessionreplay.bitmap.BitmapScaler
import com.instabug.library.sessionreplay.model.ScreenshotLog
import com.instabug.library.sessionreplay.monitoring.LoggingMonitor
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import com.instabug.library.util.extenstions.runOrLogAndReport
import com.instabug.library.util.threading.OrderedExecutorService

internal class SessionReplayScreenshotSaver(
    private val sessionReplayStore: SessionReplayStore,
    private val scalar: BitmapScaler,
    private val sessionReplayDirectory: SessionReplayDirectories,
    private val compressor: BitmapCompressor,
    private val executor: OrderedExecutorService,
    private val limiter: LogStorageLimiter,
    private val loggingMonitor: LoggingMonitor
) : ScreenshotStorage {
    override fun saveScreenshot(log: ScreenshotLog) {
        runCatching {
            // Scaling happens before queueing, so the task works with the scaled bitmap. If
            // scaling throws, nothing is queued.
            log.scaleBitmap(scalar)
            executor.execute(
                "SR-ordered-exec",
                ScreenshotStoreTask(executor, "IBG-SR", "Failure while storing screenshot", this, log)
            )
        }.onFailure { error ->
            constructErrorMessage("Something went wrong while saving session replay screenshot", error)
                .apply {
                    InstabugCore.reportError(error, this)
                    InstabugSDKLogger.e("IBG-Core", this, error)
                }
        }
    }

    private fun storeScreenshot(log: ScreenshotLog) {
        // The bypass flag skips only the session store check. The limiter status is still required
        // to be 32.
        val sessionEnabled = log.shouldBypassStoreCheck() || sessionReplayStore.isLogAllowed(log)
        val status = limiter.getScreenshotStoreStatus(log)
        // The monitor receives every outcome, including rejected ones.
        loggingMonitor.onOutcome(status)
        // 32 means the limiter allows storing
        if (sessionEnabled && status == 32) {
            runCatching {
                // get() blocks the executor thread until the write finishes. A null byte count
                // leaves the limiter totals unchanged.
                sessionReplayDirectory.submitOnCurrentSpan(operation = StoreScreenshotCallable(log, compressor)).get()?.let { bytesCount ->
                    limiter.onScreenshotStored(bytesCount)
                }
            }.onFailure {
                // A failure first goes to the monitor and is then logged and reported.
                loggingMonitor.onError(it)
            }.runOrLogAndReport("Error while storing screenshot in SR", tag = "IBG-SR")
        }
    }

    /**
     * Runs on the ordered executor and holds the saver so it can reach the private
     * storeScreenshot.
     */
    private class ScreenshotStoreTask(
        private val executor: OrderedExecutorService,
        private val tag: String,
        private val errorMessage: String,
        private val saver: SessionReplayScreenshotSaver,
        private val log: ScreenshotLog
    ) : Runnable {
        override fun run() {
            runCatching {
                saver.storeScreenshot(log)
            }.onFailure { error ->
                constructErrorMessage(errorMessage, error)
                    .apply {
                        InstabugCore.reportError(error, this)
                        InstabugSDKLogger.e(tag, this, error)
                    }
            }
        }
    }
}
