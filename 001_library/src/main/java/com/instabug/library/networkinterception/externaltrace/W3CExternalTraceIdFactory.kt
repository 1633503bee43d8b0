/*
 * Produces the W3C trace info for a request from its headers, or null when the feature is
 * disabled. A traceparent already present is recorded as captured; otherwise a fresh one is
 * generated from the trace context provider and returned as a header to add. Separate config
 * switches decide whether the captured or the generated id is also attached.
 */
package com.instabug.library.networkinterception.externaltrace

import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.internal.servicelocator.Provider
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo

internal class W3CExternalTraceIdFactory(
    private val configProvider: IBGNetworkInterceptionConfigurationProvider,
    private val formatProvider: Provider<TraceContext>
) : ParameterizedFactory<Map<String, String>?, NetworkLogW3CExternalTraceIdInfo?> {

    private fun createGeneratedInfo(): NetworkLogW3CExternalTraceIdInfo {
        val newTraceContext = formatProvider()

        return with(newTraceContext) {
            // The generated value fills both the fully generated id and the header map;
            // attachedExternalTraceId stays null unless attaching generated ids is enabled.
            NetworkLogW3CExternalTraceIdInfo(
                isCaptured = false,
                randomIntUsedInExternalTraceId = randomInt,
                timestampUsedInExternalTraceId = timestamp,
                fullyGeneratedId = traceParent,
                attachedExternalTraceId = if (configProvider.isAttachingGeneratedW3CExternalTraceIdEnabled()) {
                    traceParent
                } else null,
                headers = mapOf(
                    TRACE_PARENT_HEADER_KEY to traceParent
                )
            )
        }
    }

    private fun extractTraceParent(headers: Map<String, String>): String? {
        return headers[TRACE_PARENT_HEADER_KEY]
    }

    override fun create(type: Map<String, String>?): NetworkLogW3CExternalTraceIdInfo? {
        if (!configProvider.isW3CNetworkExternalTraceIdEnabled()) {
            return null
        }

        // A null header map, or one without the exact lowercase traceparent key, leads to
        // generating a new id.
        val traceId = type?.let { extractTraceParent(it) }

        return if (traceId != null) {
            NetworkLogW3CExternalTraceIdInfo(
                isCaptured = true,
                attachedCapturedExternalTraceId = if (configProvider.isAttachingCapturedW3CExternalTraceIdEnabled()) {
                    traceId
                } else null
            )
        } else {
            createGeneratedInfo()
        }
    }

    companion object {
        private const val TRACE_PARENT_HEADER_KEY = "traceparent"
    }
}
