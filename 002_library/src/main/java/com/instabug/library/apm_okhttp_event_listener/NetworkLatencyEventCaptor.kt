/*
 * Declares one callback for each stage of an OkHttp call's lifecycle, from DNS lookup through
 * connecting, TLS, request and response headers and bodies, so latency can be recorded per stage.
 * Most stages come as start and end pairs. Every method receives the Call, which lets an
 * implementation keep timings apart per call.
 */
package com.instabug.library.apm_okhttp_event_listener

import com.instabug.apm.model.EventTimeMetricCapture
import okhttp3.Call

internal interface NetworkLatencyEventCaptor {
    /**
     * callStart and callEnd are the only methods without an EventTimeMetricCapture.
     */
    fun callStart(call: Call)
    fun dnsStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun dnsEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun connectStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun secureConnectStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun secureConnectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun connectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun requestHeadersStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun requestHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun requestBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun requestBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun responseHeadersStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun responseHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun responseBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun responseBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun callEnd(call: Call)
    /**
     * Both failure callbacks carry a time capture, so a failure's timing can be recorded like any
     * other stage.
     */
    fun onStageFailed(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun callFailed(call: Call, eventTimeMetric: EventTimeMetricCapture)
}
