/*
 * Maps each failing gRPC status code to the side it is blamed on, and adds small Metadata helpers
 * used when building network logs. Codes the table does not list, such as OK, count as BOTH.
 */
package com.instabug.library.apmgrpclogger

import io.grpc.Metadata
import io.grpc.Status

/**
 * Keyed by numeric code value. BOTH marks codes that can arise on either side; the logger resolves
 * these by checking whether the server sent anything.
 */
private val statusCodesSources = mapOf(
    Status.Code.CANCELLED.value() to ErrorCodeTrigger.BOTH,
    Status.Code.UNKNOWN.value() to ErrorCodeTrigger.BOTH,
    Status.Code.INVALID_ARGUMENT.value() to ErrorCodeTrigger.CLIENT,
    Status.Code.DEADLINE_EXCEEDED.value() to ErrorCodeTrigger.CLIENT,
    Status.Code.NOT_FOUND.value() to ErrorCodeTrigger.CLIENT,
    Status.Code.ALREADY_EXISTS.value() to ErrorCodeTrigger.CLIENT,
    Status.Code.PERMISSION_DENIED.value() to ErrorCodeTrigger.CLIENT,
    Status.Code.RESOURCE_EXHAUSTED.value() to ErrorCodeTrigger.BOTH,
    Status.Code.FAILED_PRECONDITION.value() to ErrorCodeTrigger.SERVER,
    Status.Code.ABORTED.value() to ErrorCodeTrigger.SERVER,
    Status.Code.OUT_OF_RANGE.value() to ErrorCodeTrigger.SERVER,
    Status.Code.UNIMPLEMENTED.value() to ErrorCodeTrigger.SERVER,
    Status.Code.INTERNAL.value() to ErrorCodeTrigger.BOTH,
    Status.Code.UNAVAILABLE.value() to ErrorCodeTrigger.BOTH,
    Status.Code.DATA_LOSS.value() to ErrorCodeTrigger.SERVER,
    Status.Code.UNAUTHENTICATED.value() to ErrorCodeTrigger.SERVER,
)

internal fun Status.getErrorSource(): ErrorCodeTrigger {
    return statusCodesSources[this.code.value()] ?: ErrorCodeTrigger.BOTH
}

internal fun Metadata.getContentType(): String? {
    return try {
        get(Metadata.Key.of("CONTENT-TYPE", Metadata.ASCII_STRING_MARSHALLER))
    } catch (exc: Exception) {
        null
    }
}

internal fun Metadata?.isEmpty() : Boolean {
    // null metadata counts as empty
    return (this?.keys()?.size ?: 0) == 0
}
