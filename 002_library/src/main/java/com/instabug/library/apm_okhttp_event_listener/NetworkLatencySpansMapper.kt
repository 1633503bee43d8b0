/*
 * Turns an array of captured call events, indexed by the event constants below, into a JSON array
 * string of latency spans. map first checks that at least one event was captured. It then calls
 * each put*Span helper in a fixed order: DNS, connect handshake, TLS, request upload, server
 * processing and response download. Each helper names candidate start and end events, and putSpan
 * takes the first captured one of each through getOrFallBack. getSpanAsJson builds the span object
 * and flags it failed when no end was captured or when the chosen end is the call-failed event.
 */
package com.instabug.library.apm_okhttp_event_listener

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class NetworkLatencySpansMapper : Mapper<Array<EventTimeMetricCapture?>, String?> {

    /**
     * True when the request body began uploading but never finished and the call failed; the
     * request and server-processing spans then treat the upload as cut short by that failure.
     */
    private fun getRequestFailed(metrics: Array<EventTimeMetricCapture?>): Boolean {
        return metrics.getOrNull(REQUEST_BODY_START_EVENT) != null &&
                metrics.getOrNull(REQUEST_BODY_END_EVENT) == null &&
                metrics.getOrNull(CALL_FAILED_EVENT) != null
    }

    /**
     * Same check for the response body download; only the response span uses it.
     */
    private fun getResponseFailed(metrics: Array<EventTimeMetricCapture?>): Boolean {
        return metrics.getOrNull(RESPONSE_BODY_START_EVENT) != null &&
                metrics.getOrNull(RESPONSE_BODY_END_EVENT) == null &&
                metrics.getOrNull(CALL_FAILED_EVENT) != null
    }

    private fun putTLSSpan(spans: JSONArray, eventTimeMetrics: Array<EventTimeMetricCapture?>) =
        putSpan(
            spans,
            eventTimeMetrics,
            spanName = TLS_SPAN_NAME,
            startEvents = arrayOf(SECURE_CONNECT_START_EVENT),
            endEvents = arrayOf(SECURE_CONNECT_END_EVENT, CALL_FAILED_EVENT)
        )

    private fun putDnsLookupSpan(spans: JSONArray, eventTimeMetrics: Array<EventTimeMetricCapture?>) =
        putSpan(
            spans,
            eventTimeMetrics,
            spanName = DNS_RESOLUTION_SPAN_NAME,
            startEvents = arrayOf(DNS_START_EVENT),
            endEvents = arrayOf(DNS_END_EVENT, CALL_FAILED_EVENT)
        )

    /**
     * The handshake ends at the TLS start when there is one, so TLS time is measured separately by
     * putTLSSpan; without TLS it ends at connect end.
     */
    private fun putHandshakeSpan(spans: JSONArray, eventTimeMetrics: Array<EventTimeMetricCapture?>) =
        putSpan(
            spans,
            eventTimeMetrics,
            spanName = HANDSHAKE_SPAN_NAME,
            startEvents = arrayOf(CONNECT_START_EVENT),
            endEvents = arrayOf(
                SECURE_CONNECT_START_EVENT,
                CONNECT_END_EVENT,
                CALL_FAILED_EVENT
            )
        )

    private fun putRequestSpan(spans: JSONArray, eventTimeMetrics: Array<EventTimeMetricCapture?>) =
        putSpan(
            spans,
            eventTimeMetrics,
            spanName = U_RQ_SPAN_NAME,
            startEvents = arrayOf(REQUEST_HEADERS_START_EVENT),
            endEvents = if (getRequestFailed(eventTimeMetrics)) {
                arrayOf(CALL_FAILED_EVENT)
            } else {
                arrayOf(REQUEST_BODY_END_EVENT, REQUEST_HEADERS_END_EVENT, CALL_FAILED_EVENT)
            }
        )

    private fun putResponseSpan(spans: JSONArray, eventTimeMetrics: Array<EventTimeMetricCapture?>) =
        putSpan(
            spans,
            eventTimeMetrics,
            spanName = D_RT_SPAN_NAME,
            startEvents = arrayOf(RESPONSE_HEADERS_START_EVENT),
            endEvents = if (getResponseFailed(eventTimeMetrics)) {
                arrayOf(CALL_FAILED_EVENT)
            } else {
                arrayOf(RESPONSE_BODY_END_EVENT, RESPONSE_HEADERS_END_EVENT, CALL_FAILED_EVENT)
            }
        )

    private fun putServerProcessingSpan(
        spans: JSONArray,
        eventTimeMetrics: Array<EventTimeMetricCapture?>
    ) = putSpan(
        spans,
        eventTimeMetrics,
        spanName = SRV_PRC_SPAN_NAME,
        startEvents = if (getRequestFailed(eventTimeMetrics)) {
            arrayOf()
        } else {
            arrayOf(
                REQUEST_BODY_END_EVENT,
                REQUEST_HEADERS_END_EVENT
            )
        },
        endEvents = arrayOf(RESPONSE_HEADERS_START_EVENT, CALL_FAILED_EVENT)
    )

    /**
     * Adds the span only when one was built, so a stage whose start event was never captured is
     * left out of the array entirely.
     */
    private fun putSpan(
        spans: JSONArray,
        eventTimeMetrics: Array<EventTimeMetricCapture?>,
        spanName: String,
        startEvents: Array<Int>,
        endEvents: Array<Int>
    ) = getSpanAsJson(eventTimeMetrics, spanName, startEvents, endEvents)?.let {
        spans.put(it)
    }

    private fun getSpanAsJson(
        metrics: Array<EventTimeMetricCapture?>,
        spanName: String,
        startEvents: Array<Int>,
        endEvents: Array<Int>
    ) = getSpanAsJson(
        metrics,
        spanName,
        getOrFallBack(metrics, startEvents),
        getOrFallBack(metrics, endEvents)
    )

    /**
     * Returns the metric of the first listed event that was captured, so each list is a priority
     * order; an empty list gives null. The array is indexed directly, so it must reach index 15.
     */
    private fun getOrFallBack(
        metrics: Array<EventTimeMetricCapture?>,
        events: Array<Int>
    ) = events.firstNotNullOfOrNull {
        metrics[it]
    }

    private fun getSpanAsJson(
        metrics: Array<EventTimeMetricCapture?>,
        spanName: String,
        startEventMetric: EventTimeMetricCapture?,
        endEventMetric: EventTimeMetricCapture?
    ): JSONObject? {
        if (startEventMetric == null) {
            return null
        }
        val spanJsonObject = JSONObject()
        spanJsonObject.apply {
            put(N_KEY, spanName)
            // The start is written from timeStampMicro, while the duration below is computed from
            // microTime.
            put(ST_MUS_KEY, startEventMetric.timeStampMicro)

            // No end candidate was captured at all, so the span is still reported, with zero
            // duration and marked failed.
            if (endEventMetric == null) {
                put(DURATION_MUS_KEY, 0)
                put(FAIL_KEY, true)
            } else {
                // Example: a start microTime of 1000 and an end microTime of 1500 give dur_mus
                // 500.
                put(DURATION_MUS_KEY, endEventMetric.microTime - startEventMetric.microTime)
                markStageFailed(metrics, endEventMetric, this)
            }
        }
        return spanJsonObject
    }

    /**
     * Marks the span failed when its chosen end is the call-failed event, recognized by an equal
     * nanoTime; callers ignore the returned Boolean.
     */
    private fun markStageFailed(
        metrics: Array<EventTimeMetricCapture?>,
        endEventMetric: EventTimeMetricCapture,
        jsonObject: JSONObject
    ) = metrics.getOrNull(CALL_FAILED_EVENT)
        .let {
            it != null && endEventMetric.nanoTime == it.nanoTime
        }
        .also {
            if (it) {
                jsonObject.put(FAIL_KEY, true)
            }
        }

    override fun map(from: Array<EventTimeMetricCapture?>): String? {
        // An array with no captured event, including an empty array, yields null rather than an
        // empty JSON array string.
        if (from.any { it != null }) {
            return JSONArray().apply {
                // A throw from any span helper skips the remaining helpers, but the spans already
                // added are still serialized and returned.
                runCatching {
                    putDnsLookupSpan(this, from)
                    putHandshakeSpan(this, from)
                    putTLSSpan(this, from)
                    putRequestSpan(this, from)
                    putServerProcessingSpan(this, from)
                    putResponseSpan(this, from)
                }.onFailure {
                    IBGDiagnostics.reportNonFatal(
                        it,
                        "Failed to map network latency spans due to an error: ${it.message}"
                    )
                }
            }.run {
                toString()
            }
        }
        return null
    }

    companion object {
        /**
         * Array indexes of each captured event; index 0 is not read here.
         */
        private const val DNS_START_EVENT = 1
        private const val DNS_END_EVENT = 2
        private const val CONNECT_START_EVENT = 3
        private const val SECURE_CONNECT_START_EVENT = 4
        private const val SECURE_CONNECT_END_EVENT = 5
        private const val CONNECT_END_EVENT = 6
        private const val REQUEST_HEADERS_START_EVENT = 7
        private const val REQUEST_HEADERS_END_EVENT = 8
        private const val REQUEST_BODY_START_EVENT = 9
        private const val REQUEST_BODY_END_EVENT = 10
        private const val RESPONSE_HEADERS_START_EVENT = 11
        private const val RESPONSE_HEADERS_END_EVENT = 12
        private const val RESPONSE_BODY_START_EVENT = 13
        private const val RESPONSE_BODY_END_EVENT = 14
        private const val CALL_FAILED_EVENT = 15

        private const val N_KEY = "n"
        private const val ST_MUS_KEY = "st_mus"
        private const val DURATION_MUS_KEY = "dur_mus"
        private const val FAIL_KEY = "fail"

        private const val DNS_RESOLUTION_SPAN_NAME = "dns_lkp"
        private const val TLS_SPAN_NAME = "tls"
        private const val HANDSHAKE_SPAN_NAME = "cnct_hs"
        private const val SRV_PRC_SPAN_NAME = "srv_prc"
        private const val U_RQ_SPAN_NAME = "u_rq"
        private const val D_RT_SPAN_NAME = "d_rt"
    }
}
