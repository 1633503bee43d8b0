/*
 * Wraps an optional OkHttp EventListener so that every callback is first forwarded to it. For the
 * events that carry timing, the callback is then reported to an APM captor obtained from
 * ApmNetworkServiceLocator. Most callbacks create an EventTimeMetricCapture before forwarding, so
 * the recorded moment is when OkHttp raised the event, not after the wrapped listener finished. A
 * failure in the wrapped listener is logged and rethrown, which also skips the captor call for
 * that event. The nested Factory installs this wrapper around whatever listener an existing
 * factory produces.
 */
package com.instabug.library.apm_okhttp_event_listener

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.di.ApmNetworkServiceLocator
import com.instabug.library.util.InstabugSDKLogger
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

class InstabugApmOkHttpEventListener @JvmOverloads constructor(
    private val listener: EventListener? = null
) :
    EventListener() {

    companion object {
        /**
         * Tag for the error logs written by runAndLogFailure.
         */
        private const val TAG = "InstabugAPMOkhttpEventListener"
    }


    /**
     * Created once per listener instance, so every captured event for the calls this instance
     * receives goes through the same captor.
     */
    private val captor = ApmNetworkServiceLocator.createApmEventListener()

    /**
     * Because the function is inline, the block runs in the caller's frame with no lambda
     * allocation per event. A Throwable from the wrapped listener is logged with the callback name
     * and rethrown unchanged. OkHttp therefore still sees the original failure, and the captor
     * call that follows does not run.
     */
    private inline fun runAndLogFailure(callbackName: String, callBack: () -> Unit) {
        try {
            callBack.invoke()
        } catch (t: Throwable) {
            InstabugSDKLogger.e(TAG, "Error occurred at okHttp.EventListener.$callbackName() : ${t.message}", t)
            throw t
        }
    }

    // region Instabug APM
    override fun callStart(call: Call) {

        // No timestamp is taken here, unlike the other timed callbacks; the captor receives only
        // the call.
        runAndLogFailure("callStart") {
            listener?.callStart(call)
        }

        captor.onCallStart(call)
    }

    override fun callEnd(call: Call) {

        // Taken before forwarding, so time spent in the wrapped listener is not counted in the
        // call's end time.
        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("callEnd") {
            listener?.callEnd(call)
        }
        captor.onCallEnd(call, capturedFinishTimestamp)

    }
    // endregion

    @Suppress("TooGenericExceptionCaught")
    override fun dnsStart(call: Call, domainName: String) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("dnsStart") {
            listener?.dnsStart(call, domainName)
        }
        captor.onDnsStart(call, capturedFinishTimestamp)

    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("dnsEnd") {
            listener?.dnsEnd(call, domainName, inetAddressList)
        }
        captor.onDnsEnd(call, capturedFinishTimestamp)
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("connectStart") {
            listener?.connectStart(call, inetSocketAddress, proxy)
        }
        captor.onConnectStart(call, capturedFinishTimestamp)

    }

    override fun secureConnectStart(call: Call) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("secureConnectStart") {
            listener?.secureConnectStart(call)
        }
        captor.onSecureConnectStart(call, capturedFinishTimestamp)

    }

    /**
     * The handshake, which may be null, goes only to the wrapped listener; the captor gets just
     * the call and the time.
     */
    override fun secureConnectEnd(call: Call, handshake: Handshake?) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("secureConnectEnd") {
            listener?.secureConnectEnd(call, handshake)
        }
        captor.onSecureConnectEnd(call, capturedFinishTimestamp)

    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
    ) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("connectEnd") {
            listener?.connectEnd(call, inetSocketAddress, proxy, protocol)
        }
        captor.onConnectEnd(call, capturedFinishTimestamp)

    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("connectFailed") {
            listener?.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        }
        // Connection, request and response failures all feed the same onFailure. Only the call and
        // the time are passed, not the stage that failed or the IOException.
        captor.onFailure(call, capturedFinishTimestamp)

    }

    /**
     * Connection acquire and release are forwarded only; no metric is recorded for them.
     */
    override fun connectionAcquired(call: Call, connection: Connection) {

        runAndLogFailure("connectionAcquired") {
            listener?.connectionAcquired(call, connection)
        }
    }

    override fun connectionReleased(call: Call, connection: Connection) {

        runAndLogFailure("connectionReleased") {
            listener?.connectionReleased(call, connection)
        }

    }

    override fun requestHeadersStart(call: Call) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("requestHeadersStart") {
            listener?.requestHeadersStart(call)
        }
        captor.onRequestHeadersStart(call, capturedFinishTimestamp)

    }

    override fun requestHeadersEnd(call: Call, request: Request) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("requestHeadersEnd") {
            listener?.requestHeadersEnd(call, request)
        }
        captor.onRequestHeadersEnd(call, capturedFinishTimestamp)

    }

    override fun requestBodyStart(call: Call) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("requestBodyStart") {
            listener?.requestBodyStart(call)
        }
        captor.onRequestBodyStart(call, capturedFinishTimestamp)

    }

    /**
     * byteCount goes only to the wrapped listener; the captor gets just the call and the time.
     */
    override fun requestBodyEnd(call: Call, byteCount: Long) {
        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("requestBodyEnd") {
            listener?.requestBodyEnd(call, byteCount)
        }
        captor.onRequestBodyEnd(call, capturedFinishTimestamp)
    }

    override fun requestFailed(call: Call, ioe: IOException) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("requestFailed") {
            listener?.requestFailed(call, ioe)
        }
        captor.onFailure(call, capturedFinishTimestamp)

    }

    override fun responseHeadersStart(call: Call) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("responseHeadersStart") {
            listener?.responseHeadersStart(call)
        }
        captor.onResponseHeadersStart(call, capturedFinishTimestamp)

    }

    override fun responseHeadersEnd(call: Call, response: Response) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("responseHeadersEnd") {
            listener?.responseHeadersEnd(call, response)
        }
        captor.onResponseHeadersEnd(call, capturedFinishTimestamp)

    }

    override fun responseBodyStart(call: Call) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("responseBodyStart") {
            listener?.responseBodyStart(call)
        }
        captor.onResponseBodyStart(call, capturedFinishTimestamp)

    }

    /**
     * As with the request body, the byte count is not passed to the captor.
     */
    override fun responseBodyEnd(call: Call, byteCount: Long) {
        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("responseBodyEnd") {
            listener?.responseBodyEnd(call, byteCount)
        }
        captor.onResponseBodyEnd(call, capturedFinishTimestamp)
    }

    override fun responseFailed(call: Call, ioe: IOException) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("responseFailed") {
            listener?.responseFailed(call, ioe)
        }
        captor.onFailure(call, capturedFinishTimestamp)

    }

    override fun callFailed(call: Call, ioe: IOException) {

        val capturedFinishTimestamp = EventTimeMetricCapture()
        runAndLogFailure("callFailed") {
            listener?.callFailed(call, ioe)
        }
        // A failure of the whole call is reported through onCallFailed, separately from the stage
        // failures that use onFailure.
        captor.onCallFailed(call, capturedFinishTimestamp)

    }

    /**
     * Proxy selection, cache and cancel callbacks are forwarded only; no APM metric is captured for them.
     */
    override fun canceled(call: Call) {
        runAndLogFailure("canceled") { listener?.canceled(call) }
    }

    override fun proxySelectStart(call: Call, url: HttpUrl) {
        runAndLogFailure("proxySelectStart") { listener?.proxySelectStart(call, url) }
    }

    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) {
        runAndLogFailure("proxySelectEnd") { listener?.proxySelectEnd(call, url, proxies) }
    }

    override fun cacheHit(call: Call, response: Response) {
        runAndLogFailure("cacheHit") { listener?.cacheHit(call, response) }
    }

    override fun cacheMiss(call: Call) {
        runAndLogFailure("cacheMiss") { listener?.cacheMiss(call) }
    }

    override fun cacheConditionalHit(call: Call, cachedResponse: Response) {
        runAndLogFailure("cacheConditionalHit") { listener?.cacheConditionalHit(call, cachedResponse) }
    }

    override fun satisfactionFailure(call: Call, response: Response) {
        runAndLogFailure("satisfactionFailure") { listener?.satisfactionFailure(call, response) }
    }

    /**
     * Wrapping an existing factory keeps a user-supplied listener working alongside APM capture
     * for each call it creates.
     */
    class Factory(
        private val factory: EventListener.Factory? = null,
    ) :
        EventListener.Factory {

        @Suppress("TooGenericExceptionCaught")
        override fun create(call: Call): EventListener {
            // With no inner factory, create yields null, and a listener with no delegate is built.
            // If the inner factory already returns this type, that listener is used as is, so one
            // call's events are not captured twice.
            return factory?.create(call)
                .let { if (it is InstabugApmOkHttpEventListener) it else InstabugApmOkHttpEventListener(it) }
        }
    }

}
