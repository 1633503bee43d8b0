package com.instabug.library.networkinterception.delegate.validate

private const val LARGE_BODY_MESSAGE_TEMPLATE = "Body omitted due to its large size > %s Bytes"

/**
 * Human-readable placeholder used when a network body is too large to capture.
 */
fun buildOmittedMessage(maxSizeBytes: Long): String {
    // Plain text replacement, so 1048576 gives "... > 1048576 Bytes" with no locale formatting.
    return LARGE_BODY_MESSAGE_TEMPLATE.replace("%s", maxSizeBytes.toString())
}
