package com.instabug.library.networkinterception.sanitization

import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.model.NetworkLogModel
import com.instabug.library.sanitize.Sanitizer
import com.instabug.library.util.InstabugSDKLogger

/**
 * Sanitizer that enforces the `shouldCaptureNetworkBodyLogs` SDK mode.
 *
 * When the mode is ON, the item is returned unchanged. When the mode is OFF, the
 * request and response bodies are dropped (set to null).
 *
 * @param configurationProvider Provider that exposes whether network body logs should
 * be captured.
 */
internal class BodyCaptureSanitizer(
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider,
) : Sanitizer<NetworkLogModel.Builder> {

    /**
     * Drops the request and response bodies from [item]. Headers, query params, url,
     * method and status code are left untouched.
     */
    private fun dropBodies(item: NetworkLogModel.Builder): NetworkLogModel.Builder = item.apply {
        requestBuilder?.body = null
        responseBuilder?.body = null
    }

    override fun sanitize(item: NetworkLogModel.Builder): NetworkLogModel.Builder =
        try {
            // The flag is read on every call, so a change applies to the next item.
            if (!configurationProvider.shouldCaptureNetworkBodyLogs) {
                // A missing builder counts as a null body. The bodies are dropped when either side
                // still has one.
                if (!(item.requestBuilder?.body == null && item.responseBuilder?.body == null)) {
                    dropBodies(item)
                }
            }
            item
        } catch (e: Throwable) {
            // On failure, log and return the item without stopping the sanitization chain.
            InstabugSDKLogger.e("IBG-Core", e.message.orEmpty(), e)
            item
        }
}
