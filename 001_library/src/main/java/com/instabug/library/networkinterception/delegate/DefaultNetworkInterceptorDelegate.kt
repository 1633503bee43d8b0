/*
 * Connects network interception to optional helpers: a GraphQL query mapper, a header invalidator,
 * and a validator and extractor pair for each body direction. For request and response bodies, the
 * validator looks at the headers and content length and decides whether to capture. If capture is
 * on, the body is built lazily through bodyFactory and handed to the extractor, and the
 * extractor's result is returned. If capture is off but the validator gives a message, that
 * message is reported through onBodyReady with a null size. A missing extractor or validator, or a
 * null validation result, reports nothing and returns null.
 */
package com.instabug.library.networkinterception.delegate

import com.instabug.library.map.Mapper
import com.instabug.library.networkinterception.delegate.extract.BodyExtractor
import com.instabug.library.networkinterception.delegate.validate.BodyCapturingValidator
import com.instabug.library.networkinterception.invalidate.Invalidator
import com.instabug.library.networkinterception.model.NetworkLogModel
import java.io.InputStream

internal class DefaultNetworkInterceptorDelegate(
    private val graphQlQueryMapper: Mapper<Map<String, String>, String?>?,
    private val requestHeadersInvalidators: Invalidator,
    private val requestBodyCapturingValidator: BodyCapturingValidator?,
    private val responseBodyCapturingValidator: BodyCapturingValidator?,
    private val requestBodyExtractor: BodyExtractor<InputStream>?,
    private val responseBodyExtractor: BodyExtractor<InputStream>?
) : NetworkInterceptorDelegate<InputStream, InputStream> {
    override fun getGraphQLQuery(requestHeaders: Map<String, String>): String? {
        // With no mapper configured this yields null for every request.
        return graphQlQueryMapper?.map(requestHeaders)
    }

    override fun invalidateRequestHeaders(
        requestHeaders: Map<String, String>?,
        networkLogBuilder: NetworkLogModel.Builder
    ): Map<String, String>? {
        return requestHeadersInvalidators.invalidate(requestHeaders, networkLogBuilder)
    }

    override fun consumeRequestBody(
        requestHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> InputStream,
        onBodyReady: (String?, Long?) -> Unit
    ): InputStream? {
        // Both helpers must be present, because capture needs a decision and a way to extract.
        // bodyFactory is called only on the capture path, so no body stream is built when capture
        // is off.
        if (requestBodyExtractor != null && requestBodyCapturingValidator != null) {
            val result = requestBodyCapturingValidator.validate(requestHeaders, contentLength)
            result?.let {
                val isCapturingEnabled = result.first
                if (isCapturingEnabled) {
                    return requestBodyExtractor.extract(bodyFactory(), onBodyReady)
                } else {
                    // The second element is the text to report in place of the body. Its size is
                    // passed as null because no body was read.
                    result.second?.let {
                        onBodyReady(it, null)
                    }
                }
            }
        }

        return null
    }

    /**
     * Mirrors consumeRequestBody step for step, but uses the response validator and extractor.
     */
    override fun consumeResponseBody(
        responseHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> InputStream,
        onBodyReady: (String?, Long?) -> Unit
    ): InputStream? {
        if (responseBodyExtractor != null && responseBodyCapturingValidator != null) {
            val result = responseBodyCapturingValidator.validate(responseHeaders, contentLength)
            result?.let {
                val isCapturingEnabled = result.first
                if (isCapturingEnabled) {
                    return responseBodyExtractor.extract(bodyFactory(), onBodyReady)
                } else {
                    result.second?.let {
                        onBodyReady(it, null)
                    }
                }
            }
        }

        return null
    }
}
