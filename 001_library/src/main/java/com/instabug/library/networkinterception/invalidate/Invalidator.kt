package com.instabug.library.networkinterception.invalidate

import com.instabug.library.networkinterception.model.NetworkLogModel

/**
 * Returns the request headers to send, changed as needed, and records on the builder what it did.
 */
internal interface Invalidator {
    fun invalidate(
        headers: Map<String, String>?,
        networkLogBuilder: NetworkLogModel.Builder
    ): Map<String, String>?
}
