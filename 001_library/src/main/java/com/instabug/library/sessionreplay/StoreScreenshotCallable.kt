/*
 * Compresses the log's bitmap into a file in the span's screenshots directory and reports that
 * file's size in bytes.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation
import com.instabug.library.screenshot.analytics.ScreenshotsErrorCodes
import com.instabug.library.sessionreplay.bitmap.BitmapCompressor
import com.instabug.library.sessionreplay.model.ScreenshotLog
import com.instabug.library.sessionreplay.monitoring.SessionStorageException
import java.io.File
import java.io.IOException

/**
 * Writes a screenshot into the span's screenshots directory, named by its time, and returns the
 * bytes written.
 */
internal class StoreScreenshotCallable(
    private val log: ScreenshotLog,
    private val compressor: BitmapCompressor
) : FileOperation<SessionDirectory, Long> {

    override fun invoke(input: SessionDirectory): Long {
        // With no bitmap, nothing is written and 0 bytes are reported.
        val bitmap = log.getBitmap() ?: return 0
        // Named timestamp.extension, for example 12345.jpg with a JPEG compressor; a second
        // screenshot with the same timestamp overwrites the first.
        val file = File(input.screenshotsDirectory.apply { mkdirs() }, "${log.timestamp}.${compressor.extension}")
        try {
            file.outputStream().use { compressor.compress(bitmap, it) }
        } catch (e: IOException) {
            // Wrapped as a no-storage error, as ReplayManager does for log writes.
            throw SessionStorageException(ScreenshotsErrorCodes.NO_STORAGE, e)
        }
        return file.length()
    }
}
