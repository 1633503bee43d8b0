package com.instabug.library.networkinterception.delegate.extract

import com.instabug.library.networkinterception.delegate.validate.buildOmittedMessage

/**
 * Converts the captured body stream into the final log text.
 *
 * Rules:
 * - If the body exceeded the configured limit, emit the shared large-body placeholder.
 * - If the body is not plain text, emit nothing.
 * - Otherwise return the captured text.
 */
fun LimitedBodyStream.generateBodyText(): String? {
    return when {
        // Truncation is checked first because it has already emptied the buffer. toString()
        // decodes with the platform default charset.
        isTruncated() -> buildOmittedMessage(maxAllowedSizeBytes)
        isPlainText() -> toString()
        else -> null
    }
}
