/*
 * Turns an array of call-phase timing captures, indexed by the NetworkLatencySpansListener
 * constants, into a JSON array string of latency spans. buildSpansJson runs six span helpers in a
 * fixed order, so the spans appear as DNS lookup, connect, TLS, request, server processing and
 * response. Each helper supplies priority lists of start and end indices. buildSpan takes the
 * first non-null capture from each list, and buildSpanObject writes the name, start and duration,
 * and flags spans that end at call end or have no end. A span with no start capture is left out.
 */
package com.instabug.library.apm_okhttp_event_listener

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.CALL_END_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.CONNECT_END_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.CONNECT_START_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.DNS_END_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.DNS_START_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.RECEIVE_RESPONSE_BODY_END_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.RECEIVE_RESPONSE_BODY_START_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.RECEIVE_RESPONSE_HEADERS_END_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.RECEIVE_RESPONSE_HEADERS_START_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.SECURE_CONNECT_END_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.SECURE_CONNECT_START_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.SEND_REQUEST_BODY_END_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.SEND_REQUEST_BODY_START_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.SEND_REQUEST_HEADERS_END_IDX
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener.Companion.SEND_REQUEST_HEADERS_START_IDX
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, so one instance can map any number of arrays.
 */
internal class NetworkLatencySpanMapper : Mapper<Array<EventTimeMetricCapture?>, String?> {

    /**
     * True when sending the request body started and never ended, but the call itself ended.
     * getOrNull makes a too-short array give false instead of throwing. Both the request span and
     * the server-processing span switch on this check.
     */
    private fun Array<EventTimeMetricCapture?>.hasRequestBodyOnly(): Boolean =
        getOrNull(SEND_REQUEST_BODY_START_IDX) != null &&
            getOrNull(SEND_REQUEST_BODY_END_IDX) == null &&
            getOrNull(CALL_END_IDX) != null

    /**
     * The same test for the response body: reading started and never ended, yet the call ended,
     * which makes the response span end at call end.
     */
    private fun Array<EventTimeMetricCapture?>.hasResponseBodyOnly(): Boolean =
        getOrNull(RECEIVE_RESPONSE_BODY_START_IDX) != null &&
            getOrNull(RECEIVE_RESPONSE_BODY_END_IDX) == null &&
            getOrNull(CALL_END_IDX) != null

    /**
     * TLS ends at secure-connect end, or falls back to call end if the handshake end was never
     * captured.
     */
    private fun addTlsSpan(
        array: JSONArray,
        eventTimeMetricCaptures: Array<EventTimeMetricCapture?>
    ) = addSpan(
        array,
        eventTimeMetricCaptures,
        "tls",
        intArrayOf(SECURE_CONNECT_START_IDX),
        intArrayOf(SECURE_CONNECT_END_IDX, CALL_END_IDX)
    )

    private fun addDnsLookupSpan(
        array: JSONArray,
        eventTimeMetricCaptures: Array<EventTimeMetricCapture?>
    ) = addSpan(
        array,
        eventTimeMetricCaptures,
        "dns_lkp",
        intArrayOf(DNS_START_IDX),
        intArrayOf(DNS_END_IDX, CALL_END_IDX)
    )

    /**
     * Connect ends at the first of TLS start, connect end or call end. When TLS happened, the
     * connect span stops where TLS begins instead of overlapping it.
     */
    private fun addConnectSpan(
        array: JSONArray,
        eventTimeMetricCaptures: Array<EventTimeMetricCapture?>
    ) = addSpan(
        array,
        eventTimeMetricCaptures,
        "cnct_hs",
        intArrayOf(CONNECT_START_IDX),
        intArrayOf(
            SECURE_CONNECT_START_IDX,
            CONNECT_END_IDX,
            CALL_END_IDX
        )
    )

    private fun addRequestSpan(
        array: JSONArray,
        eventTimeMetricCaptures: Array<EventTimeMetricCapture?>
    ): JSONArray? {
        val type = "u_rq"
        val starts = intArrayOf(SEND_REQUEST_HEADERS_START_IDX)
        val endsNetworkRequest = intArrayOf(SEND_REQUEST_BODY_END_IDX, SEND_REQUEST_HEADERS_END_IDX, CALL_END_IDX)
        val endsRequestBodyOnly = intArrayOf(CALL_END_IDX)
        // When the body is unfinished and the call ended, only call end is used, so the span runs
        // to call end and gets flagged as failed. Otherwise it ends at body end, then at headers
        // end when there is no body end, then at call end.
        val ends = if (eventTimeMetricCaptures.hasRequestBodyOnly()) {
            endsRequestBodyOnly
        } else {
            endsNetworkRequest
        }
        return addSpan(
            array,
            eventTimeMetricCaptures,
            type,
            starts,
            ends
        )
    }

    private fun addResponseSpan(
        array: JSONArray,
        eventTimeMetricCaptures: Array<EventTimeMetricCapture?>
    ): JSONArray? {
        val type = "d_rt"
        val starts = intArrayOf(RECEIVE_RESPONSE_HEADERS_START_IDX)
        val endsNetworkResponse = intArrayOf(RECEIVE_RESPONSE_BODY_END_IDX, RECEIVE_RESPONSE_HEADERS_END_IDX, CALL_END_IDX)
        val endsResponseBodyOnly = intArrayOf(CALL_END_IDX)
        // Mirrors the request case: an unfinished body read with an ended call forces call end as
        // the end.
        val ends = if (eventTimeMetricCaptures.hasResponseBodyOnly()) {
            endsResponseBodyOnly
        } else {
            endsNetworkResponse
        }
        return addSpan(array, eventTimeMetricCaptures, type, starts, ends)
    }

    private fun addServerProcessSpan(
        array: JSONArray,
        eventTimeMetricCaptures: Array<EventTimeMetricCapture?>
    ): JSONArray? {
        val type = "srv_prc"
        // With an unfinished request body there is no start, so buildSpanObject returns null and
        // no server-processing span is added. Otherwise the span starts after the body was sent,
        // or after the headers when no body end exists.
        val starts = if (eventTimeMetricCaptures.hasRequestBodyOnly()) {
            intArrayOf()
        } else {
            intArrayOf(SEND_REQUEST_BODY_END_IDX, SEND_REQUEST_HEADERS_END_IDX)
        }
        // Ends when response headers start to arrive, or at call end when they never did.
        val ends = intArrayOf(RECEIVE_RESPONSE_HEADERS_START_IDX, CALL_END_IDX)
        return addSpan(
            array,
            eventTimeMetricCaptures,
            type,
            starts,
            ends
        )
    }

    private fun addSpan(array: JSONArray, eventTimeMetricCaptures: Array<EventTimeMetricCapture?>, type: String, starts: IntArray, ends: IntArray): JSONArray? {
        val span = buildSpan(
            eventTimeMetricCaptures,
            type,
            starts,
            ends
        )
        // JSONArray.put returns the same array, so the result is the array when a span was
        // appended and null when it was skipped.
        return span?.let(array::put)
    }

    private fun buildSpan(
        eventTimeMetricCaptures: Array<EventTimeMetricCapture?>,
        type: String,
        startPriorities: IntArray,
        endPriorities: IntArray
    ): JSONObject? {
        // Each list is a priority order: for ends [A, B, C], if A is null and B is set, B's
        // capture is used and C is never looked at.
        val start = startPriorities.findFirstCapture(eventTimeMetricCaptures)
        val end = endPriorities.findFirstCapture(eventTimeMetricCaptures)
        return buildSpanObject(
            eventTimeMetricCaptures,
            type,
            start,
            end
        )
    }

    /**
     * Uses get, not getOrNull, so an index past the array's end throws. buildSpansJson catches
     * that and keeps the spans added before it.
     */
    private fun IntArray.findFirstCapture(eventTimeMetricCaptures: Array<EventTimeMetricCapture?>) =
        asSequence().map(eventTimeMetricCaptures::get).firstOrNull { it != null }

    private fun buildSpanObject(
        eventTimeMetricCaptures: Array<EventTimeMetricCapture?>,
        type: String,
        start: EventTimeMetricCapture?,
        end: EventTimeMetricCapture?
    ): JSONObject? {
        // No start means no span at all, even when an end exists.
        start ?: return null

        return JSONObject().apply {
            put("n", type)
            // The start is written from timeStampMicro, but the duration uses microTime on both
            // ends. For example, start microTime 1_000 and end microTime 4_500 give dur_mus 3_500.
            put("st_mus", start.timeStampMicro)
            if (end != null) {
                put("dur_mus", end.microTime - start.microTime)

                // a span that ends at the same time as the capture at index 15 is marked with `fail`
                if (eventTimeMetricCaptures.getOrNull(CALL_END_IDX)?.let { end.nanoTime == it.nanoTime } == true) {
                    // Matching is by nanoTime, so any chosen end with the same nanoTime as the
                    // call-end capture is flagged. That includes call end picked as a fallback.
                    put("fail", true)
                }
            } else {
                // Without any end capture, not even call end, the span is still kept, with zero
                // duration and marked as failed.
                put("dur_mus", 0)
                put("fail", true)
            }
        }
    }

    fun buildSpansJson(eventTimeMetricCaptures: Array<EventTimeMetricCapture?>): String? {
        // The loop only looks for the first non-null capture. It builds the whole array once from
        // the full input and returns at once, so null comes back only for an empty or all-null
        // array.
        for (m in eventTimeMetricCaptures) {
            m?.let {
                JSONArray().apply {
                    // A throwing helper stops the ones after it, but the error is reported as
                    // non-fatal and the spans already appended are still returned.
                    runCatching {
                        addDnsLookupSpan(this, eventTimeMetricCaptures)
                        addConnectSpan(this, eventTimeMetricCaptures)
                        addTlsSpan(this, eventTimeMetricCaptures)
                        addRequestSpan(this, eventTimeMetricCaptures)
                        addServerProcessSpan(this, eventTimeMetricCaptures)
                        addResponseSpan(this, eventTimeMetricCaptures)
                    }.onFailure { throwable ->
                        IBGDiagnostics.reportNonFatal(
                            throwable,
                            "Failed to map network latency spans due to an error: ${throwable.message}"
                        )
                    }
                }.let { return it.toString() }
            }
        }
        return null
    }

    override fun map(from: Array<EventTimeMetricCapture?>): String? {
        return buildSpansJson(from)
    }
}
