package com.instabug.library.networkinterception.externaltrace

/**
 * A generated `traceparent` and the random int and timestamp it was made of.
 */
internal data class TraceContext(
    val randomInt: Long,
    val timestamp: Long,
    val traceParent: String
)
