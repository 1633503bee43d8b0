package com.instabug.library.networkinterception.invalidate

import com.instabug.library.core.InstabugCore
import com.instabug.library.networkinterception.model.NetworkLogModel
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage

/**
 * Combines several Invalidator instances into one: the headers each returns are fed into the next,
 * and all of them share the same network log builder. With an empty list the input headers come
 * back unchanged. Failures are caught, reported to InstabugCore and logged under the IBG-Core tag.
 */
internal class InvalidatorChain(
    private val invalidators: List<Invalidator>
) : Invalidator {
    // Runs the invalidators in order; if any fails, the error is reported and the original headers are returned.
    override fun invalidate(
        headers: Map<String, String>?,
        networkLogBuilder: NetworkLogModel.Builder
    ): Map<String, String>? = runCatching {
        var invalidatedHeaders = headers
        // Example: headers H pass through A and then B, giving B(A(H)). If B throws, the builder
        // is not restored, so whatever A wrote to it stays.
        invalidators.forEach { invalidator ->
            invalidatedHeaders = invalidator.invalidate(invalidatedHeaders, networkLogBuilder)
        }
        invalidatedHeaders
    }.onFailure { exception ->
        constructErrorMessage(null, exception).let { errorMessage ->
            InstabugCore.reportError(exception, errorMessage)
            InstabugSDKLogger.e("IBG-Core", errorMessage, exception)
        }
    }.getOrDefault(headers)
}
