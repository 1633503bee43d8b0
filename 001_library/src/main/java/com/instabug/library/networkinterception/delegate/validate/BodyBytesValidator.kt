/*
 * Checks that a whole byte array is valid UTF-8, using the given code-point evaluator.
 */
package com.instabug.library.networkinterception.delegate.validate

import com.instabug.library.networkinterception.delegate.Utf8CodePointEvaluator
import com.instabug.library.networkinterception.util.isValidUtf8Chunk
import com.instabug.library.sanitize.Validator

internal class BodyBytesValidator(
    private val utf8CodePointEvaluator: Utf8CodePointEvaluator
) : Validator<ByteArray> {

    override fun isValid(item: ByteArray): Boolean {
        // Reset first so state left from an earlier validation does not carry into this array.
        utf8CodePointEvaluator.reset()
        return isValidUtf8Chunk(utf8CodePointEvaluator, item)
    }
}
