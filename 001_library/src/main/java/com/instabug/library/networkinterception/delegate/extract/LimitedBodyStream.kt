package com.instabug.library.networkinterception.delegate.extract

import com.instabug.library.core.InstabugCore
import com.instabug.library.networkinterception.delegate.Utf8CodePointEvaluator
import com.instabug.library.networkinterception.util.isValidUtf8Byte
import com.instabug.library.networkinterception.util.isValidUtf8Chunk
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import com.instabug.library.util.extenstions.logVerbose
import java.io.ByteArrayOutputStream

/**
 * A size-limited [ByteArrayOutputStream] that captures a network body as text.
 *
 * Only the first [sampleSizeBytes] written bytes are checked for valid UTF-8; if they are not
 * valid, the captured content is dropped and no further bytes are kept. Once the total written
 * size would exceed [maxAllowedSizeBytes], the captured content is dropped and the stream is
 * marked as truncated.
 *
 * @param sampleSizeBytes Number of leading bytes validated before assuming the body is UTF-8.
 * @param maxAllowedSizeBytes Maximum number of bytes the body may have to be captured.
 * @param utf8CodePointEvaluator Evaluator used to validate the sampled bytes.
 */
class LimitedBodyStream(
    private val sampleSizeBytes: Int,
    val maxAllowedSizeBytes: Long,
    private val utf8CodePointEvaluator: Utf8CodePointEvaluator
) : ByteArrayOutputStream() {

    /**
     * Counts every byte offered to the stream, including bytes dropped after truncation or a
     * failed text check, so it can be larger than the buffer's count.
     */
    private var writtenBytes: Long = 0
    private var plainText: Boolean = true
    private var truncated: Boolean = false

    private var markedSize: Long? = null

    fun isPlainText(): Boolean = plainText

    fun isTruncated(): Boolean = truncated

    fun getWrittenBytes(): Long = writtenBytes

    /**
     * Failures are reported and logged, never thrown to the code writing the body.
     */
    override fun write(b: Int) {
        try {
            if (shouldCaptureByte(b)) super.write(b)
            writtenBytes++
        } catch (throwable: Throwable) {
            val message = constructErrorMessage(null, throwable)
            InstabugCore.reportError(throwable, message)
            InstabugSDKLogger.e("IBG-Core", message, throwable)
        }
    }

    override fun write(b: ByteArray) {
        write(b, 0, b.size)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        try {
            // Out-of-range or empty writes are ignored and not counted; off must lie inside the
            // array, so a zero-length write at the end is skipped too.
            if (isValidRange(b, off, len)) {
                if (shouldCaptureChunk(b, off, len)) {
                    super.write(b, off, len)
                }
                writtenBytes += len
            }
        } catch (throwable: Throwable) {
            val message = constructErrorMessage(null, throwable)
            InstabugCore.reportError(throwable, message)
            InstabugSDKLogger.e("IBG-Core", message, throwable)
        }
    }

    /**
     * Save the current size for later reset.
     */
    fun mark() {
        markedSize = writtenBytes
    }

    /**
     * Clear saved mark without resetting.
     */
    fun clearMark() {
        markedSize = null
    }

    /**
     * Reset stream to previously saved mark.
     */
    fun resetToMark() {
        try {
            if (markedSize != null) {
                // Only the counters move back; truncated and plainText keep their current values.
                writtenBytes = markedSize!!
                // The buffer is trimmed only when the mark lies within captured bytes; after a
                // reset count is 0 and stays 0.
                if (writtenBytes.toInt() <= count) {
                    count = writtenBytes.toInt()
                }
                markedSize = null
            } else {
                // Fallback to regular reset if no mark
                reset()
                writtenBytes = 0
            }
        } catch (throwable: Throwable) {
            val message = constructErrorMessage(null, throwable)
            InstabugCore.reportError(throwable, message)
            InstabugSDKLogger.e("IBG-Core", message, throwable)
        }
    }

    /**
     * Int plus Long is computed as Long. Example: limit 100 with 95 written and 6 more gives 101,
     * which exceeds it.
     */
    private fun wouldExceedLimit(newContentSize: Int): Boolean =
        newContentSize + writtenBytes > maxAllowedSizeBytes

    private fun shouldCaptureChunk(bytes: ByteArray, off: Int, len: Int): Boolean {
        // Truncation and non-text are final: later bytes are still counted but never captured.
        if (truncated || !plainText) return false
        if (wouldExceedLimit(len)) {
            truncated = true
            reset()
            return false
        }

        // The evaluator is shared across writes and never reset here. With a 512-byte sample and
        // 500 bytes written, only the first 12 bytes of the next chunk are checked.
        if (writtenBytes > sampleSizeBytes) return plainText

        val sampleRemaining = sampleSizeBytes - writtenBytes
        val contentIsPlainText =
            if (sampleRemaining > 0) isValidUtf8Chunk(
                utf8CodePointEvaluator,
                bytes,
                off,
                minOf(sampleRemaining.toInt(), len)
            ) else true

        plainText = contentIsPlainText
        if (!plainText) {
            reset()
            "Body is not plain text, skipping body collection".logVerbose()
        }

        return plainText
    }

    private fun isValidRange(bytes: ByteArray, off: Int, len: Int): Boolean =
        off >= 0 && off < bytes.size && len > 0 && off + len <= bytes.size

    private fun shouldCaptureByte(value: Int): Boolean {
        if (truncated || !plainText) return false
        if (wouldExceedLimit(1)) {
            truncated = true
            reset()
            return false
        }

        if (writtenBytes > sampleSizeBytes) return plainText

        plainText = isValidUtf8Byte(utf8CodePointEvaluator, value.toByte())
        if (!plainText) {
            reset()
            "Body is not plain text, skipping body collection".logVerbose()
        }

        return plainText
    }
}
