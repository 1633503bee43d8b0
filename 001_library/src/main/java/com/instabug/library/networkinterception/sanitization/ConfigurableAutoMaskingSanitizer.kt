/*
 * Applies the same key-based masking to a NetworkLogModel.Builder, gated by the provider's
 * isAutoMaskingEnabled flag, which is read on each sanitize call. Headers are held as maps on the
 * request and response builders, so each map is copied, edited and written back as a new read-only
 * map. The URL query is rebuilt from the extracted params. Any exception is logged and the builder
 * is returned anyway, which can leave headers masked but the query not, since headers are masked
 * first.
 */
package com.instabug.library.networkinterception.sanitization

import android.net.Uri
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.model.NetworkLogModel
import com.instabug.library.sanitize.Sanitizer
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.collections.toQueryString
import com.instabug.library.util.extenstions.extractQueryParams

internal class ConfigurableAutoMaskingSanitizer(
    private val maskedHeaderKeys: Set<String>,
    private val maskedQueryKeys: Set<String>,
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider,
) : Sanitizer<NetworkLogModel.Builder> {

    private val maskValue = "*****"

    /**
     * Replaces the values of request and response headers whose keys are auto-masked.
     */
    private fun maskHeaders(item: NetworkLogModel.Builder) {
        // Values are changed on copies, and replacing the value of an existing key is not a
        // structural change, so the forEach loops below can write into the maps they iterate.
        val requestHeaders = item.requestBuilder?.headers?.toMutableMap()
        val responseHeaders = item.responseBuilder?.headers?.toMutableMap()

        requestHeaders?.forEach { entry ->
            if (isHeaderKeyMasked(entry.key)) {
                requestHeaders[entry.key] = maskValue
            }
        }

        responseHeaders?.forEach { entry ->
            if (isHeaderKeyMasked(entry.key)) {
                responseHeaders[entry.key] = maskValue
            }
        }

        // A missing request or response builder stays missing; a present one gets a read-only
        // snapshot of the edited map.
        item.requestBuilder?.headers = requestHeaders?.toMap()
        item.responseBuilder?.headers = responseHeaders?.toMap()
    }

    /**
     * Replaces the values of query parameters whose keys are auto-masked.
     */
    private fun maskQueryParams(item: NetworkLogModel.Builder) {
        val urlStr = item.url

        val queryParams = extractQueryParams(urlStr)?.toMutableMap()
        val uriBuilder = Uri.parse(urlStr).buildUpon()

        queryParams?.let { queries ->
            queries.entries.forEach {
                if (isQueryKeyMasked(it.key)) {
                    queryParams[it.key] = maskValue
                }
            }
        }

        // Only a non-empty param map triggers a rewrite, so a URL with no query keeps its original
        // text.
        queryParams?.takeIf { it.isNotEmpty() }?.let {
            uriBuilder.encodedQuery(queryParams.toQueryString())
            item.url = uriBuilder.build().toString()
        }
    }

    /**
     * Only the incoming key is lowercased, so a set entry with uppercase letters never matches.
     */
    private fun isHeaderKeyMasked(key: String) =
        key.lowercase() in maskedHeaderKeys

    private fun isQueryKeyMasked(key: String) =
        key.lowercase() in maskedQueryKeys

    override fun sanitize(item: NetworkLogModel.Builder): NetworkLogModel.Builder =
        try {
            // Because the flag is read per call, a configuration change applies to the next item
            // without rebuilding the sanitizer.
            if (configurationProvider.isAutoMaskingEnabled) {
                maskHeaders(item)
                maskQueryParams(item)
            }
            item
        } catch (e: Throwable) {
            // On failure, log and return the item without stopping the sanitization chain.
            InstabugSDKLogger.e("IBG-Core", e.message.orEmpty(), e)
            item
        }
}
