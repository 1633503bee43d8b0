package com.instabug.library.networkinterception.util

import com.instabug.library.networkinterception.delegate.Utf8CodePointEvaluator

/**
 * True while [byte] keeps the evaluator's sequence valid UTF-8; a sequence still in progress counts
 * as valid.
 */
internal fun isValidUtf8Byte(evaluator: Utf8CodePointEvaluator, byte: Byte): Boolean =
    !evaluator.consume(byte) || evaluator.getCodePoint() != null

/**
 * True when every byte of the chunk is valid UTF-8; a sequence cut at the chunk's end counts as
 * valid.
 */
internal fun isValidUtf8Chunk(
    evaluator: Utf8CodePointEvaluator,
    bytes: ByteArray,
    off: Int = 0,
    len: Int = bytes.size
): Boolean = (off until off + len).all { isValidUtf8Byte(evaluator, bytes[it]) }
