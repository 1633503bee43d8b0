package com.instabug.library.networkinterception.delegate.extract

import java.io.OutputStream

/**
 * Passes every write through to delegate and copies the bytes into plainTextOutputStream. The text
 * is reported only on close.
 */
internal class CapturingOutputStream(
    private val delegate: OutputStream,
    private val plainTextOutputStream: LimitedBodyStream,
    private val onBodyReady: (String?, Long?) -> Unit
) : OutputStream() {

    override fun write(b: Int) {
        delegate.write(b)
        plainTextOutputStream.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        delegate.write(b, off, len)
        plainTextOutputStream.write(b, off, len)
    }

    override fun flush() {
        delegate.flush()
    }

    override fun close() {
        delegate.close()
        onBodyReady(plainTextOutputStream.generateBodyText(), plainTextOutputStream.getWrittenBytes())
    }
}
