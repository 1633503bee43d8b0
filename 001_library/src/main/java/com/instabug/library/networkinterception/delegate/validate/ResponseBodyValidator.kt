/*
 * Decides from the response headers and the declared content length whether a response body should
 * be captured. It returns a capture flag and an optional message to log in place of the body. The
 * class is open, so a subclass can replace the whole ordered check or only the content-encoding
 * rule, which is consulted after the binary checks.
 */
package com.instabug.library.networkinterception.delegate.validate

import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.util.lcIsContentEncoded
import com.instabug.library.networkinterception.util.lcIsFileDownload
import com.instabug.library.networkinterception.util.lcIsMultiPart
import com.instabug.library.networkinterception.util.lcIsOctetStream
import com.instabug.library.networkinterception.util.lcIsProtobuf
import com.instabug.library.networkinterception.util.toLowerCaseKeys

internal open class ResponseBodyValidator(
    protected val configurations: IBGNetworkInterceptionConfigurationProvider
) : BodyCapturingValidator {

    private val maxAllowedBodySizeBytes
        get() = configurations.v2MaxAllowedBodySizeBytes

    private val isBodyLogCaptureDisabled
        get() = !configurations.shouldCaptureNetworkBodyLogs

    override fun validate(
        headers: Map<String, String>,
        contentLength: Long
    ): Pair<Boolean, String?> {
        return checkResponseBody(headers.toLowerCaseKeys(), contentLength)
    }

    protected open fun checkResponseBody(
        lowerCaseKeyHeaders: Map<String, String>,
        contentLength: Long
    ): Pair<Boolean, String?> {
        return when {
            // The first match wins. The size limit is tested before the capture switch, so an
            // oversized body gets the omitted placeholder even when body logging is disabled.
            contentLength > maxAllowedBodySizeBytes -> false to buildOmittedMessage(
                maxAllowedBodySizeBytes
            )

            isBodyLogCaptureDisabled -> false to null

            lowerCaseKeyHeaders.lcIsOctetStream() -> false to "Binary Payload is not supported by Instabug"

            lowerCaseKeyHeaders.lcIsFileDownload() -> false to "Binary Payload is not supported by Instabug"

            // Encoded bodies are skipped silently with a null message, unlike the binary,
            // multipart and protobuf cases, which each give a reason.
            isEncodingNotAllowed(lowerCaseKeyHeaders) -> false to null

            lowerCaseKeyHeaders.lcIsMultiPart() -> false to "multipart body was omitted"

            lowerCaseKeyHeaders.lcIsProtobuf() -> false to "Response body of type protobuf"

            else -> true to null
        }
    }

    /**
     * Receives headers whose keys are already lower-cased. By default, any content encoding
     * reported in the headers rejects capture.
     */
    protected open fun isEncodingNotAllowed(headers: Map<String, String>): Boolean {
        return headers.lcIsContentEncoded()
    }
}
