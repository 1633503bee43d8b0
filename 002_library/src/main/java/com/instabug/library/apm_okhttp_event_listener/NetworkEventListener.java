/*
 * Receives OkHttp call lifecycle events, each tied to its Call, so per-phase timings can be
 * recorded for that call. Most phase callbacks come as start/end pairs such as DNS, connect, TLS,
 * request and response headers and bodies. Each of those carries an EventTimeMetricCapture taken
 * at the moment of the event.
 */
package com.instabug.library.apm_okhttp_event_listener;

import com.instabug.apm.model.EventTimeMetricCapture;

import okhttp3.Call;

public interface NetworkEventListener {
    /**
     * Takes no time capture, unlike the phase callbacks that follow it.
     */
    void onCallStart(Call call);

    void onDnsStart(Call call, EventTimeMetricCapture timeMetricCapture);

    void onDnsEnd(Call call, EventTimeMetricCapture timeMetricCapture);

    void onConnectStart(Call call, EventTimeMetricCapture timeMetricCapture);

    void onSecureConnectStart(Call call, EventTimeMetricCapture timeMetricCapture);

    void onSecureConnectEnd(Call call, EventTimeMetricCapture timeMetricCapture);

    void onConnectEnd(Call call, EventTimeMetricCapture timeMetricCapture);

    /**
     * Acquired and released bracket the span in which the call holds a connection, which may come
     * without any DNS or connect events before it.
     */
    void onConnectionAcquired(Call call, EventTimeMetricCapture timeMetricCapture);

    void onConnectionReleased(Call call, EventTimeMetricCapture timeMetricCapture);

    void onRequestHeadersStart(Call call, EventTimeMetricCapture timeMetricCapture);

    void onRequestHeadersEnd(Call call, EventTimeMetricCapture timeMetricCapture);

    void onRequestBodyStart(Call call, EventTimeMetricCapture timeMetricCapture);

    void onRequestBodyEnd(Call call, EventTimeMetricCapture timeMetricCapture);

    void onResponseHeadersStart(Call call, EventTimeMetricCapture timeMetricCapture);

    void onResponseHeadersEnd(Call call, EventTimeMetricCapture timeMetricCapture);

    /**
     * Like onCallStart, takes no time capture, so an implementation that needs a time for it must
     * take its own.
     */
    void onCallCanceled(Call call);

    void onResponseBodyStart(Call call, EventTimeMetricCapture timeMetricCapture);

    void onResponseBodyEnd(Call call, EventTimeMetricCapture timeMetricCapture);

    /**
     * A connect, request or response phase failed; the call may still go on (retry, next route).
     */
    void onFailure(Call call, EventTimeMetricCapture timeMetricCapture);

    /**
     * The whole call failed; like {@link #onCallEnd}, it is the call's last event.
     */
    void onCallFailed(Call call, EventTimeMetricCapture timeMetricCapture);

    /**
     * Closes a call that finished without failure; its capture marks the call's end time.
     */
    void onCallEnd(Call call, EventTimeMetricCapture timeMetricCapture);
}
