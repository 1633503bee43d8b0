/*
 * Adds W3C trace headers to a request's headers and records the trace info on the log builder. The
 * caller's map is copied, not changed, and the copy with any new headers is returned; a null input
 * stays null unless headers are added.
 */
package com.instabug.library.networkinterception.externaltrace

import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.networkinterception.invalidate.Invalidator
import com.instabug.library.networkinterception.model.NetworkLogModel
import com.instabug.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo

internal class W3CHeadersInjector(
    private val w3cHeadersFactory: ParameterizedFactory<Map<String, String>?, NetworkLogW3CExternalTraceIdInfo?>
) : Invalidator {

    private var enabled: Boolean = true

    private fun mergeHeaders(
        currentHeader: MutableMap<String, String>?,
        otherHeader: Map<String, String>?
    ): MutableMap<String, String>? {
        // The copy of the caller's map is changed in place; a null map is replaced by a copy of
        // the new headers. On a key clash the new header wins.
        var mergedHeader = currentHeader
        if (otherHeader != null) {
            if (mergedHeader != null) {
                mergedHeader.putAll(otherHeader)
            } else {
                mergedHeader = HashMap(otherHeader)
            }
        }
        return mergedHeader
    }

    override fun invalidate(
        headers: Map<String, String>?,
        networkLogBuilder: NetworkLogModel.Builder
    ): Map<String, String>? {
        var mutableHeader = headers?.toMutableMap()
        if (enabled) {
            // Info already on the builder means this request was handled, so a repeat call creates
            // nothing and returns only the copy.
            val createdW3CHeadersInfo = if (networkLogBuilder.injectableHeaders == null) {
                w3cHeadersFactory.create(mutableHeader)
            } else {
                null
            }

            // A null result from the factory leaves both the builder and the headers untouched.
            createdW3CHeadersInfo?.also {
                networkLogBuilder.injectableHeaders = it
                mutableHeader = mergeHeaders(
                    currentHeader = mutableHeader,
                    otherHeader = it.headers
                )
            }
        }

        return mutableHeader
    }
}
