package com.instabug.library.networkinterception.sanitization

import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.delegate.validate.buildOmittedMessage
import com.instabug.library.networkinterception.model.NetworkLogModel
import com.instabug.library.sanitize.Sanitizer

/**
 * Sanitizer that enforces a ceiling on the size of captured request/response bodies.
 *
 * It reads the `v2MaxAllowedBodySizeBytes` value from the configuration provider and
 * compares it against the byte length of each body (request +
 * response). When a body exceeds the limit its content is
 * replaced by the omitted message produced by [buildOmittedMessage]
 * carrying the configured limit.
 *
 * @param configurationProvider Provider that exposes the max allowed body size, in bytes.
 */
internal class BodySizeLimitSanitizer(
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider,
) : Sanitizer<NetworkLogModel.Builder> {

    /**
     * Returns [body] unchanged when its byte length is within the configured limit,
     * otherwise returns the omitted message built with that limit.
     */
    private fun truncateBody(body: String): String {
        val maxAllowedBodySizeBytes = configurationProvider.v2MaxAllowedBodySizeBytes
        // Length is counted in UTF-8 bytes, not characters. For example, with a limit of 10,
        // "ééééé" is 10 bytes and kept, while "éééééé" is 12 bytes and replaced.
        val bodySizeBytes = body.encodeToByteArray().size
        // Strictly greater, so a body exactly at the limit is kept.
        return if (bodySizeBytes > maxAllowedBodySizeBytes) {
            buildOmittedMessage(maxAllowedBodySizeBytes)
        } else {
            body
        }
    }

    /**
     * The limit is read again for each body. A null builder or null body stays as it is.
     */
    override fun sanitize(item: NetworkLogModel.Builder): NetworkLogModel.Builder = item.apply {
        requestBuilder?.let { it.body = it.body?.let(::truncateBody) }
        responseBuilder?.let { it.body = it.body?.let(::truncateBody) }
    }
}
