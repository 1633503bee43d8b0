package com.instabug.library.sessionreplay

import com.instabug.library.sessionreplay.model.ScreenshotLog
import com.instabug.library.sessionreplay.model.SessionLog
import java.util.concurrent.Future

/**
 * Decides whether a log or screenshot of the running session may be stored: 32 allows, any other
 * code tells why not.
 */
internal interface LogStorageLimiter {
    fun start(aggregateSize: Future<Long?>)

    fun stop()

    fun onLogStored(bytesCount: Int)

    fun onScreenshotStored(bytesCount: Long)

    fun getLogStoreStatus(log: SessionLog): Int

    fun getScreenshotStoreStatus(log: ScreenshotLog): Int
}
