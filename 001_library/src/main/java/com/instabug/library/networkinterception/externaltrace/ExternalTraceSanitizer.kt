/*
 * Cleans the W3C trace info on a network log builder, and only while the W3C external trace id
 * feature is enabled. The info is dropped when there is none or the response recorded a
 * client-side throwable; otherwise it is rebuilt from the request headers when the request's
 * traceparent differs from the earlier generated id. The builder is changed in place and returned,
 * and a failure is reported and logged instead of thrown.
 */
package com.instabug.library.networkinterception.externaltrace

import com.instabug.library.core.InstabugCore
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.model.NetworkLogModel
import com.instabug.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo
import com.instabug.library.sanitize.Sanitizer
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage

internal class ExternalTraceSanitizer(
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
    private val injectableHeaderFactory: ParameterizedFactory<Map<String, String>?, NetworkLogW3CExternalTraceIdInfo?>
) : Sanitizer<NetworkLogModel.Builder> {
    private fun sanitizeInjectableHeaders(builder: NetworkLogModel.Builder): NetworkLogModel.Builder {
        // takeUnless yields null when a client-side throwable exists, so that case and a missing
        // info both fall to the run branch; also returns the non-null info, so the run branch is
        // skipped otherwise.
        builder.injectableHeaders?.takeUnless { builder.responseBuilder?.clientSideThrowable != null }
            ?.also {
                regenerateInjectableHeadersInfoIfPossible(builder)
            } ?: run {
            builder.injectableHeaders = null
        }
        return builder
    }

    private fun regenerateInjectableHeadersInfoIfPossible(
        builder: NetworkLogModel.Builder
    ) {
        if (shouldSanitizeInjectableHeaders(builder)) {
            regenerateInjectableHeadersInfo(builder)
        }
    }

    private fun shouldSanitizeInjectableHeaders(
        builder: NetworkLogModel.Builder
    ): Boolean {
        val fullyGeneratedId = builder.injectableHeaders?.fullyGeneratedId
        // True only when an id was generated and the request's traceparent exists and differs from
        // it; a missing header yields false, keeping the info as it is.
        return builder.injectableHeaders != null
                && fullyGeneratedId != null
                && getTraceParentHeader(builder)?.let { fullyGeneratedId != it } ?: false
    }

    private fun getTraceParentHeader(builder: NetworkLogModel.Builder): String? {
        return builder.requestBuilder?.headers?.get("traceparent")
    }

    private fun regenerateInjectableHeadersInfo(builder: NetworkLogModel.Builder) {
        builder.injectableHeaders = injectableHeaderFactory.create(builder.requestBuilder?.headers)
    }

    override fun sanitize(item: NetworkLogModel.Builder): NetworkLogModel.Builder {
        runCatching {
            if (configurations.isW3CNetworkExternalTraceIdEnabled()) {
                sanitizeInjectableHeaders(item)
            }
        }.onFailure { error ->
            val errorMsg = null.constructErrorMessage(error)
            InstabugCore.reportError(error, errorMsg)
            InstabugSDKLogger.e(
                "IBG-Core",
                errorMsg,
                error
            )
        }
        return item
    }

}
