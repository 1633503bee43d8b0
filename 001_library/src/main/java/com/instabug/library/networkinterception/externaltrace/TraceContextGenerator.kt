/*
 * Builds a W3C traceparent value from a timestamp and a random number, each rendered as 8 hex
 * digits. The trace id repeats the timestamp hex then the random hex twice, the parent id is a
 * fixed 8-digit prefix followed by the random hex, and the result keeps both source numbers next
 * to the header value.
 */
package com.instabug.library.networkinterception.externaltrace

import com.instabug.library.internal.servicelocator.Provider
import kotlin.math.abs

internal class TraceContextGenerator(
    private val timestampProvider: Provider<Number>,
    private val randomIntProvider: Provider<Number>
) : Provider<TraceContext> {

    private fun padHex(hex: String): String {
        // Left-pads short hex with zeros and keeps only the last 8 digits of long hex: "ff" gives
        // "000000ff", "1234567890" gives "34567890".
        val targetPadding = HEX_RANDOM_INT_LENGTH - hex.length
        return when {
            targetPadding > 0 -> "${"0".repeat(targetPadding)}$hex"
            targetPadding < 0 -> hex.substring(startIndex = abs(targetPadding))
            else -> hex
        }
    }

    override fun invoke(): TraceContext {
        val timestamp = timestampProvider().toLong()
        val randomInt = randomIntProvider().toLong()

        val pidHex = padHex(randomInt.toString(16))
        val timestampHex = padHex(timestamp.toString(16))

        // With timestamp hex a1b2c3d4 and random hex 0000002a the trace id is
        // a1b2c3d40000002aa1b2c3d40000002a, 32 digits.
        val traceId = TRACE_ID_TEMPLATE
            .replace(TIMESTAMP_HEX_PLACEHOLDER, timestampHex)
            .replace(PID_HEX_PLACEHOLDER, pidHex)

        val parentId = PARENT_ID_TEMPLATE.replace(PID_HEX_PLACEHOLDER, pidHex)

        // Yields version, trace id, parent id and flags joined by dashes, 55 characters in all.
        val traceParent = TRACE_PARENT_TEMPLATE
            .replace(TRACE_ID_PLACEHOLDER, traceId)
            .replace(PARENT_ID_PLACEHOLDER, parentId)

        return TraceContext(
            randomInt = randomInt,
            timestamp = timestamp,
            traceParent = traceParent
        )
    }

    companion object {
        /**
         * Length the hex strings of the random int and the timestamp are padded or cut to.
         */
        private const val HEX_RANDOM_INT_LENGTH = 8

        private const val TRACE_ID_TEMPLATE = "{timestamp}{pid}{timestamp}{pid}"
        private const val PARENT_ID_TEMPLATE = "4942472d{pid}"
        private const val TRACE_PARENT_TEMPLATE = "00-{trace-id}-{parent-id}-01"

        private const val TIMESTAMP_HEX_PLACEHOLDER = "{timestamp}"
        private const val PID_HEX_PLACEHOLDER = "{pid}"
        private const val TRACE_ID_PLACEHOLDER = "{trace-id}"
        private const val PARENT_ID_PLACEHOLDER = "{parent-id}"
    }
}
