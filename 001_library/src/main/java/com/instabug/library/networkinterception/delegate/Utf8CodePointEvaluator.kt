/*
 * Decodes UTF-8 incrementally, one byte per consume call, and tracks the partial code point
 * between calls. consume returns true whenever no sequence is in progress, and that includes right
 * after an invalid byte. getCodePoint then tells the two cases apart: it gives null after a reset.
 * Overlong forms, surrogates and values above 0x10FFFF are rejected by resetting once the last
 * byte arrives. Example: 0xC3 starts a 2-byte sequence holding 0x03. Then 0xA9 adds 0x29, giving
 * (0x03 shl 6) or 0x29 = 0xE9, which is at least 0x80 and so is kept.
 */
package com.instabug.library.networkinterception.delegate

class Utf8CodePointEvaluator {

    private var remainingBytes = 0
    private var codePoint: Int? = null
    private var minCodePoint = 0 // Each UTF-8 sequence has a range of valid values
    private var sequenceLength = 0

    private val isComplete
        get() = remainingBytes == 0

    private fun startSequence(byte: Int): Boolean {
        when {
            // 1-byte sequence: 0xxx xxxx
            byte and 0b0111_1111.inv() == 0 -> {
                codePoint = byte and 0b0111_1111
                minCodePoint = 0
                sequenceLength = 1
                remainingBytes = 0
            }
            // 2-byte sequence: 110x xxxx
            byte and 0b0001_1111.inv() == 0b1100_0000 -> {
                codePoint = byte and 0b0001_1111
                minCodePoint = 0x80
                sequenceLength = 2
                remainingBytes = 1
            }
            // 3-byte sequence: 1110 xxxx
            byte and 0b0000_1111.inv() == 0b1110_0000 -> {
                codePoint = byte and 0b0000_1111
                minCodePoint = 0x800
                sequenceLength = 3
                remainingBytes = 2
            }
            // 4-byte sequence: 1111 0xxx
            byte and 0b0000_0111.inv() == 0b1111_0000 -> {
                codePoint = byte and 0b0000_0111
                minCodePoint = 0x10000
                sequenceLength = 4
                remainingBytes = 3
            }
            // Invalid start or sequence
            else -> {
                // A reset leaves remainingBytes at 0, so the next byte is treated as a new start
                // and getCodePoint returns null for this one.
                reset()
            }
        }
        return isComplete
    }

    private fun continueSequence(byte: Int): Boolean {
        // The count drops before the byte is checked. Whether the byte is valid or not, the
        // sequence either moves forward or is abandoned.
        remainingBytes--
        if (byte and 0b0011_1111.inv() == 0b1000_0000) { // Valid continuation byte
            codePoint = codePoint?.shl(6)?.or(byte and 0b0011_1111)
            checkCompletedCodePoint()
        } else {
            // The bad byte is dropped, not re-read as a lead byte. The byte after it starts a
            // fresh sequence.
            reset() // Invalid sequence
        }
        return isComplete
    }

    private fun checkCompletedCodePoint() {
        val codePoint = codePoint
        // Only a finished sequence is range-checked. For example, 0xC0 0x80 decodes to 0, which is
        // below 0x80, so it is rejected as overlong.
        if (isComplete && codePoint != null)
            // Validate the code point
            if (isAboveMaxCodePoint(codePoint) || isSurrogate(codePoint) || isBelowMinimum(codePoint)) {
                reset()
            }
    }

    private fun isAboveMaxCodePoint(value: Int): Boolean {
        return value > 0x10FFFF
    }

    private fun isSurrogate(value: Int): Boolean {
        return value in 0xD800..0xDFFF
    }

    private fun isBelowMinimum(value: Int): Boolean {
        return value < minCodePoint
    }

    fun getCodePoint(): Int? {
        return if (isComplete) codePoint else null
    }

    fun consume(byte: Byte): Boolean {
        // Kotlin bytes are signed, so 0xC3 arrives as -61. Masking with 0xFF turns it back into
        // 195 before the bit patterns are matched.
        val unsignedByte = byte.toInt() and 0xFF // Convert signed byte to unsigned
        return if (isComplete) {
            startSequence(unsignedByte)
        } else {
            continueSequence(unsignedByte)
        }
    }

    fun reset() {
        remainingBytes = 0
        codePoint = null
        minCodePoint = 0
        sequenceLength = 0
    }
}
