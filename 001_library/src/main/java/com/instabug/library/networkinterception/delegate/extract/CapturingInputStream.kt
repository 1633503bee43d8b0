/*
 * The copy of the body grows only through the read methods. skip, skipNBytes and transferTo move
 * the delegate forward without copying, so the reported text misses those bytes. mark and reset
 * move the delegate and the copy together, which keeps the copy in line with the stream position.
 * The report is made exactly once per close call, after the delegate closes.
 */
package com.instabug.library.networkinterception.delegate.extract

import java.io.InputStream
import java.io.OutputStream

/**
 * Passes every read through to delegate and copies the bytes read into plainTextOutputStream. The
 * text is reported only on close.
 */
internal class CapturingInputStream(
    private val delegate: InputStream,
    private val plainTextOutputStream: LimitedBodyStream,
    private val onBodyReady: (String?, Long?) -> Unit
) : InputStream() {

    private fun notifyBodyReady() {
        onBodyReady(
            plainTextOutputStream.generateBodyText(),
            plainTextOutputStream.getWrittenBytes()
        )
    }

    /**
     * If delegate.close throws, onBodyReady is not called.
     */
    override fun close() {
        delegate.close()
        notifyBodyReady()
    }

    override fun read(): Int {
        // The -1 end-of-stream marker is not written into the copy.
        return delegate
            .read()
            .also { if (it != -1) plainTextOutputStream.write(it) }
    }

    override fun read(buffer: ByteArray?): Int {
        return delegate
            .read(buffer)
            .also { if (buffer != null) plainTextOutputStream.write(buffer, 0, it) }
    }

    override fun read(buffer: ByteArray?, offset: Int, length: Int): Int {
        return delegate
            .read(buffer, offset, length)
            .also { if (buffer != null) plainTextOutputStream.write(buffer, offset, it) }
    }

    override fun readAllBytes(): ByteArray {
        return delegate
            .readAllBytes()
            .apply { plainTextOutputStream.write(this) }
    }

    override fun readNBytes(length: Int): ByteArray {
        return delegate
            .readNBytes(length)
            .apply { plainTextOutputStream.write(this) }
    }

    override fun readNBytes(buffer: ByteArray?, offset: Int, length: Int): Int {
        return delegate
            .readNBytes(buffer, offset, length)
            .also { if (buffer != null) plainTextOutputStream.write(buffer, offset, it) }
    }

    override fun skip(byteCount: Long): Long {
        return delegate.skip(byteCount)
    }

    override fun skipNBytes(n: Long) {
        return delegate.skipNBytes(n)
    }

    override fun available(): Int {
        return delegate.available()
    }

    /**
     * If either mark fails, the copy's mark is cleared before rethrowing. This stops a later reset
     * from rewinding the copy to a stale position.
     */
    override fun mark(readLimit: Int) {
        try {
            delegate.mark(readLimit)
            plainTextOutputStream.mark()
        } catch (throwable: Throwable) {
            plainTextOutputStream.clearMark()
            throw throwable
        }
    }

    /**
     * Failure handling matches mark. After a failed reset the copy drops its mark instead of
     * staying out of step with the delegate.
     */
    override fun reset() {
        try {
            delegate.reset()
            plainTextOutputStream.resetToMark()
        } catch (throwable: Throwable) {
            plainTextOutputStream.clearMark()
            throw throwable
        }
    }

    override fun markSupported(): Boolean {
        return delegate.markSupported()
    }

    /**
     * Bytes transferred here go straight to out and are never copied, so they are missing from the
     * reported body.
     */
    override fun transferTo(out: OutputStream): Long {
        return delegate.transferTo(out)
    }
}
