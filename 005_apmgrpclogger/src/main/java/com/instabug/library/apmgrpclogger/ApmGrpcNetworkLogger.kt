/*
 * Records one gRPC call into an APMNetworkLogWrapper. start stamps the time and builds the URL,
 * the header callbacks fill in content types, and addRequest/addResponse add up serialized body
 * sizes. onClose then sets the duration, sorts a failed status into a client or server error,
 * fills any missing content types and inserts the log through the gRPC sanitizer. startTimeMillis
 * and responseHeadersReceived carry state between these calls. onClose measures duration from
 * startTimeMillis, so it relies on start having run first.
 */
package com.instabug.library.apmgrpclogger

import com.instabug.apm.di.InterceptorsServiceLocator
import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.library.core.InstabugCore
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger
import io.grpc.Channel
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status

internal class ApmGrpcNetworkLogger<ReqT, RespT>(
    private val networkLogWrapper: APMNetworkLogWrapper,
    private val method: MethodDescriptor<ReqT, RespT>?,
) {

    /**
     * Zero means start has not run yet. The wrapper gets this value times 1000, so 1700 ms is
     * stored as 1,700,000.
     */
    private var startTimeMillis: Long = 0
    /**
     * Set by setResponseHeaders and read only by didNotReceiveFromServer, where it is one of two
     * signs that the server replied.
     */
    private var responseHeadersReceived: Boolean = false

    init {
        networkLogWrapper.setMethod(null) // gRPC logs carry no HTTP method
    }

    fun start(channel: Channel?) {
        // A second start call returns here, so the first start time and URL are kept.
        if (startTimeMillis != 0L) return
        try {
            startTimeMillis = System.currentTimeMillis()
            networkLogWrapper.setStartTime(startTimeMillis * 1000)
            networkLogWrapper.setUrl("grpc://${channel?.authority()}/${method?.serviceName}")
            networkLogWrapper.setGrpcMethodName(method?.bareMethodName)
        } catch (exc: Exception) {
            InstabugSDKLogger.e(TAG, "Failed to generate URL or method name", exc)
        }
    }

    fun setRequestHeaders(headers: Metadata?) {
        try {
            // A content type already on the wrapper wins, so the first one recorded is kept and
            // later headers cannot replace it.
            val requestContentType = networkLogWrapper.requestContentType ?: headers?.getContentType()
            networkLogWrapper.setRequestContentType(requestContentType)
        } catch (exc: Exception) {
            InstabugSDKLogger.e(TAG, "Failed to fetch request header content-type", exc)
        }
    }

    fun setResponseHeaders(headers: Metadata?) {
        // Set before the try block, so the server still counts as having replied even if the
        // content-type lookup throws.
        responseHeadersReceived = true
        try {
            val responseContentType = networkLogWrapper.responseContentType ?: headers?.getContentType()
            networkLogWrapper.setResponseContentType(responseContentType)
        } catch (exc: Exception) {
            InstabugSDKLogger.e(TAG, "Failed to fetch response header content-type", exc)
        }
    }

    fun addRequest(request: ReqT) {
        try {
            // The size comes from re-serializing the message with the method's marshaller and
            // reading every byte. Sizes add up across the messages of a stream, and a null method
            // adds 0. OutOfMemoryError is caught separately because the whole message is buffered.
            networkLogWrapper.requestBodySize += method?.requestMarshaller?.stream(request)?.use { it.readBytes().size.toLong() } ?: 0L
        } catch (outOfMemory: OutOfMemoryError) {
            InstabugCore.reportError(outOfMemory, "Not enough memory to calculate request body size")
            InstabugSDKLogger.e(TAG, "Not enough memory to calculate request body size", outOfMemory)
        } catch (e: Exception) {
            InstabugSDKLogger.e(TAG, "Failed to calculate request body size", e)
        }
    }

    fun addResponse(response: RespT) {
        try {
            networkLogWrapper.responseBodySize += method?.responseMarshaller?.stream(response)?.use { it.readBytes().size.toLong() } ?: 0L
        } catch (outOfMemory: OutOfMemoryError) {
            InstabugCore.reportError(outOfMemory, "Not enough memory to calculate response body size")
            InstabugSDKLogger.e(TAG, "Not enough memory to calculate response body size", outOfMemory)
        } catch (e: Exception) {
            InstabugSDKLogger.e(TAG, "Failed to calculate response body size", e)
        }
    }

    fun onClose(status: Status?, trailers: Metadata?) {
        try {
            markRequestEndTimeHereIfPossible()
            // A null status gives code -1. It also counts as failed, and its null error source
            // takes the BOTH path in isClientSideError.
            val statusCode = status?.code?.value() ?: -1
            val statusName = status?.code?.name
            val requestFailed = !didRequestSucceed(status)
            if (requestFailed && isClientSideError(status, trailers)) {
                // Client-side errors store the gRPC code as the client error code, response code
                // -1, and the status name as the error message.
                networkLogWrapper.setClientErrorCode(statusCode)
                networkLogWrapper.setResponseCode(-1)
                networkLogWrapper.setErrorMessage(statusName)
            } else {
                if (requestFailed) {
                    // A failed call may have sent only trailers, so their content type is used
                    // when the headers gave none.
                    networkLogWrapper.setResponseContentType(networkLogWrapper.responseContentType ?: trailers?.getContentType())
                    networkLogWrapper.setServerSideErrorMessage(statusName)
                }
                // Successes and server-side failures store the gRPC code as the response code and
                // -1 as the client error code.
                networkLogWrapper.setResponseCode(statusCode)
                networkLogWrapper.setClientErrorCode(-1)
                updateMissingResponseContentType()
            }
            updateMissingRequestContentType()
            // Runs last, after every field has been set, so the stored log is complete.
            networkLogWrapper.insert(null, InterceptorsServiceLocator.getGrpcSanitizer())
        } catch (outOfMemory: OutOfMemoryError) {
            InstabugCore.reportError(outOfMemory, "Not enough memory to intercept request close")
            InstabugSDKLogger.e(TAG, "Not enough memory to intercept request close", outOfMemory)
        } catch (exc: Exception) {
            InstabugSDKLogger.e(TAG, "Failed to intercept request close", exc)
        }
    }

    private fun updateMissingResponseContentType() {
        if (networkLogWrapper.responseContentType == null) {
            networkLogWrapper.setResponseContentType(CONTENT_TYPE_FALLBACK)
        }
    }

    private fun updateMissingRequestContentType() {
        if (networkLogWrapper.requestContentType == null) {
            // The request type falls back to the response type, then to "application/grpc".
            networkLogWrapper.setRequestContentType(networkLogWrapper.responseContentType ?: CONTENT_TYPE_FALLBACK)
        }
    }

    private fun markRequestEndTimeHereIfPossible() {
        val endTimeMillis = System.currentTimeMillis()
        // A duration already on the wrapper is kept; only a zero value is replaced here.
        if (networkLogWrapper.totalDuration == 0L) {
            networkLogWrapper.setTotalDuration(endTimeMillis - startTimeMillis)
        }
    }

    private fun isClientSideError(status: Status?, trailers: Metadata?): Boolean {
        return when (status?.getErrorSource()) {
            ErrorCodeTrigger.SERVER -> false
            ErrorCodeTrigger.CLIENT -> true
            // For ambiguous codes the call counts as client-side only when no response headers
            // arrived and the trailers are null or empty.
            ErrorCodeTrigger.BOTH, null -> didNotReceiveFromServer(trailers)
        }
    }

    private fun didRequestSucceed(status: Status?): Boolean = status?.isOk ?: false

    private fun didNotReceiveFromServer(trailers: Metadata?): Boolean {
        return !responseHeadersReceived && trailers.isEmpty()
    }

    /**
     * Returns the original headers unchanged when the wrapper offers no injectable header or when
     * anything throws. Otherwise it returns a new Metadata with the extra header added.
     */
    fun injectExternalTraceIdIfPossible(originalRequestHeaders: Metadata?): Metadata? {
        return runCatching {
            networkLogWrapper.getInjectableHeader()
                ?.let { (key, value) ->
                    getNewHeadersWithExternalTraceId(originalRequestHeaders, key, value)
                } ?: originalRequestHeaders
        }.onFailure {
            IBGDiagnostics.reportNonFatal(it, "InstabugAPMGrpcInterceptor Error occurred while injecting \"IBG-TRACE-ID\"")
        }.getOrElse { originalRequestHeaders }
    }

    private fun getNewHeadersWithExternalTraceId(
        originalRequestHeaders: Metadata?,
        key: String,
        value: String
    ): Metadata {
        val newHeader = Metadata()
        // Merging into a fresh object leaves the caller's Metadata untouched. put adds the value
        // alongside any existing values for that key.
        originalRequestHeaders?.let(newHeader::merge)
        newHeader.put(
            Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER),
            value
        )
        return newHeader
    }

    companion object {
        private const val TAG = "ApmGrpcNetworkLogger"
        private const val CONTENT_TYPE_FALLBACK = "application/grpc"
    }
}
