package com.instabug.library.featuresflags.configs

import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.servicelocator.Provider
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

/**
 * The dispatcher of config response to the corresponding handler to process the feature flags configs.
 *
 * @property configurationHandlerProviders the providers list of configuration handlers.
 */
internal class FeatureFlagsHandlersDispatcher(
    private val configurationHandlerProviders: List<Provider<FeatureFlagsConfigsHandler>>
) : FeatureFlagsConfigsHandler {

    override fun handleFeaturesResponse(featuresResponse: JSONObject) {
        for (provider in configurationHandlerProviders) {
            // Declared outside runCatching so the reset below can reach a handler created before
            // its processing threw.
            var handler: FeatureFlagsConfigsHandler? = null

            // Each provider runs in isolation, so one failing handler never stops the ones after
            // it.
            val dispatchThrowable = runCatching {
                handler = provider.invoke()
                handler?.handleFeaturesResponse(featuresResponse)
            }.exceptionOrNull()

            // If provider.invoke() itself throws, the handler stays null and only the error is
            // reported.
            dispatchThrowable?.let {
                constructErrorMessage(null, it).let { errMessage ->
                    InstabugCore.reportError(it, errMessage)
                    InstabugSDKLogger.e("IBG-Core", errMessage, it)
                }
            }

            // Reset the handler whose processing failed, ignoring any failure while resetting
            dispatchThrowable?.let {
                // A failure while resetting is dropped so the loop still moves on to the next
                // provider.
                runCatching {
                    handler?.reset()
                }
            }
        }
    }

    override fun reset() {
        super.reset()
    }
}
