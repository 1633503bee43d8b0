/*
 * Wraps each outgoing gRPC client call so that, when gRPC interception is enabled, a per-call
 * ApmGrpcNetworkLogger records request messages, response headers and messages, and the final
 * status and trailers. The logger is created and started when the wrapping call object is built.
 * start then swaps the caller's listener for a forwarding one that feeds the logger, and may send
 * altered headers carrying an external trace id.
 */
package com.instabug.library.apmgrpclogger

import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ForwardingClientCall
import io.grpc.ForwardingClientCallListener
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status

class InstabugAPMGrpcInterceptor : ClientInterceptor {

    override fun <ReqT, RespT> interceptCall(
        method: MethodDescriptor<ReqT, RespT>?,
        callOptions: CallOptions?,
        channel: Channel?
    ): ClientCall<ReqT, RespT> {
        val clientCall = channel?.newCall(method, callOptions)
        return object : ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(clientCall) {
            // Decided once per call; when interception is off, every hook below only forwards.
            private val networkLogger = if (ApmNetworkInterceptorHelper.isGrpcInterceptionEnabled()) {
                ApmGrpcNetworkLogger(APMNetworkLogWrapper(), method).apply {
                    start(channel)
                }
            } else {
                null
            }

            override fun sendMessage(message: ReqT) {
                // Recorded before forwarding, so the logger holds the message even if sending
                // throws.
                networkLogger?.addRequest(message)
                super.sendMessage(message)
            }

            override fun start(responseListener: Listener<RespT>?, requestHeaders: Metadata?) {
                // A no-op listener stands in when the caller passes none
                val nonNullListener = responseListener ?: object : Listener<RespT>() {}
                val listener = object : ForwardingClientCallListener<RespT>() {
                    override fun onHeaders(headers: Metadata?) {
                        networkLogger?.setResponseHeaders(headers)
                        super.onHeaders(headers)
                    }

                    override fun onClose(status: Status?, trailers: Metadata?) {
                        // These are the caller's original headers from start, not the ones with an
                        // injected trace id.
                        networkLogger?.setRequestHeaders(requestHeaders)
                        networkLogger?.onClose(status, trailers)
                        super.onClose(status, trailers)
                    }

                    override fun onMessage(message: RespT) {
                        networkLogger?.addResponse(message)
                        super.onMessage(message)
                    }

                    // Callbacks not overridden here go straight to the caller's listener, or to
                    // the no-op one.
                    override fun delegate(): ClientCall.Listener<RespT> {
                        return nonNullListener
                    }
                }

                // If there is no logger, or it returns null, the request headers are sent
                // unchanged.
                super.start(
                    listener,
                    networkLogger?.injectExternalTraceIdIfPossible(requestHeaders) ?: requestHeaders
                )
            }
        }
    }
}
