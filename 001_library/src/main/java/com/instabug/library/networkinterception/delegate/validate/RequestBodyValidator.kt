/*
 * Decides from the request headers and the declared content length whether a request body should
 * be captured. It returns a capture flag plus an optional message to log in place of the body.
 * Header keys are lower-cased once, before the ordered checks run.
 */
package com.instabug.library.networkinterception.delegate.validate

import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.util.lcIsMultiPart
import com.instabug.library.networkinterception.util.lcIsOctetStream
import com.instabug.library.networkinterception.util.lcIsProtobuf
import com.instabug.library.networkinterception.util.toLowerCaseKeys

internal class RequestBodyValidator(
    private val configurations: IBGNetworkInterceptionConfigurationProvider
) : BodyCapturingValidator {

    /**
     * Read from the configuration on each access, so changes apply to the next validation.
     */
    private val maxAllowedBodySizeBytes
        get() = configurations.v2MaxAllowedBodySizeBytes

    private val isBodyLogCaptureDisabled
        get() = !configurations.shouldCaptureNetworkBodyLogs

    override fun validate(
        headers: Map<String, String>,
        contentLength: Long
    ): Pair<Boolean, String?> {
        return checkRequestBody(headers.toLowerCaseKeys(), contentLength)
    }

    private fun checkRequestBody(
        lowerCaseKeyHeaders: Map<String, String>,
        contentLength: Long
    ): Pair<Boolean, String?> {
        // The first matching branch wins. Size is tested before the capture switch, so an
        // oversized body still gets the omitted message even when body logging is off. For
        // example, a length of 2000 with a limit of 1000 gives false plus the placeholder.
        return when {
            contentLength > maxAllowedBodySizeBytes -> false to buildOmittedMessage(
                maxAllowedBodySizeBytes
            )

            isBodyLogCaptureDisabled -> false to null

            lowerCaseKeyHeaders.lcIsProtobuf() -> false to "Request body of type protobuf"

            lowerCaseKeyHeaders.lcIsOctetStream() -> false to "Binary Payload is not supported by Instabug"

            lowerCaseKeyHeaders.lcIsMultiPart() ->
                false to "multipart body was omitted"

            else -> true to null
        }
    }
}
