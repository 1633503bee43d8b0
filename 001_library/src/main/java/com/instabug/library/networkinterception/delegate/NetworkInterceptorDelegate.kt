/*
 * Contract for interception helpers, generic over the request body type REQUEST and the response
 * body type RESPONSE. The consume methods take a lazy bodyFactory, report captured text and a size
 * through onBodyReady, and may return a stream for the caller to use in place of the body.
 */
package com.instabug.library.networkinterception.delegate

import com.instabug.library.networkinterception.model.NetworkLogModel

internal interface NetworkInterceptorDelegate<REQUEST, RESPONSE> {
    fun getGraphQLQuery(requestHeaders: Map<String, String>): String?

    fun invalidateRequestHeaders(requestHeaders: Map<String, String>?, networkLogBuilder: NetworkLogModel.Builder): Map<String, String>?

    fun consumeRequestBody(
        requestHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> REQUEST,
        onBodyReady: (String?, Long?) -> Unit
    ): REQUEST?

    fun consumeResponseBody(
        responseHeaders: Map<String, String>,
        contentLength: Long,
        bodyFactory: () -> RESPONSE,
        onBodyReady: (String?, Long?) -> Unit
    ): RESPONSE?
}
