/*
 * Masks sensitive values in a NetworkLog in place, replacing header values and URL query values
 * with five asterisks when their lowercased key is in the given sets. Headers are stored as JSON
 * strings, so they are parsed, edited and serialized back. Query params are extracted from the
 * URL, and the query is rebuilt from them. sanitize runs the header step before the query step and
 * returns the object it received.
 */
package com.instabug.library.networkinterception.sanitization

import android.net.Uri
import com.instabug.library.model.NetworkLog
import com.instabug.library.sanitize.Sanitizer
import com.instabug.library.util.collections.toQueryString
import com.instabug.library.util.extenstions.extractQueryParams
import com.instabug.library.util.extenstions.parseJsonObjectOrNull

/**
 * Matching lowercases only the incoming key, so both sets must hold lowercase entries; for
 * example, "Authorization" matches only if the set contains "authorization".
 */
internal class AutoMaskingSanitizer(
    private val maskedHeaderKeys: Set<String>,
    private val maskedQueryKeys: Set<String>
) : Sanitizer<NetworkLog> {

    /**
     * Replaces the values of request and response headers whose keys are auto-masked.
     */
    private fun maskHeaders(item: NetworkLog) {
        val requestHeaders = parseJsonObjectOrNull(item.requestHeaders)
        val responseHeaders = parseJsonObjectOrNull(item.responseHeaders)

        // put on a key that already exists only replaces its value, so writing while walking
        // keys() adds or removes nothing.
        requestHeaders?.let { headers ->
            headers.keys().forEach { key ->
                if (isHeaderKeyMasked(key)) {
                    headers.put(key, "*****")
                }
            }
        }

        responseHeaders?.let { headers ->
            headers.keys().forEach { key ->
                if (isHeaderKeyMasked(key)) {
                    headers.put(key, "*****")
                }
            }
        }

        // When parsing gave null, the log's header string is set to null too instead of keeping
        // its old text.
        item.requestHeaders = requestHeaders?.toString()
        item.responseHeaders = responseHeaders?.toString()
    }

    /**
     * Replaces the values of query parameters whose keys are auto-masked.
     */
    private fun maskQueryParams(item: NetworkLog) {
        val urlStr = item.url

        // A null URL ends this step before anything is touched.
        val queryParams = extractQueryParams(urlStr ?: return)?.toMutableMap()
        val uriBuilder = Uri.parse(urlStr).buildUpon()

        queryParams?.let { queries ->
            queries.entries.forEach {
                if (isQueryKeyMasked(it.key)) {
                    queryParams[it.key] = "*****"
                }
            }
        }

        // An empty or missing param map leaves the URL text exactly as it was.
        // Uri.Builder.encodedQuery sets the string without encoding it again, so the map's query
        // string replaces the old query as is.
        queryParams?.takeIf { it.isNotEmpty() }?.let {
            uriBuilder.encodedQuery(queryParams.toQueryString())
            item.url = uriBuilder.build().toString()
        }
    }

    private fun isHeaderKeyMasked(key: String) =
        key.lowercase() in maskedHeaderKeys

    private fun isQueryKeyMasked(key: String) =
        key.lowercase() in maskedQueryKeys

    override fun sanitize(item: NetworkLog): NetworkLog {
        maskHeaders(item)
        maskQueryParams(item)
        return item
    }
}
