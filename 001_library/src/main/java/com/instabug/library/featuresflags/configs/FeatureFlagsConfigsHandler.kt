package com.instabug.library.featuresflags.configs

import org.json.JSONObject

/**
 * Applies its part of the features response; [reset] returns it to its defaults after a failure.
 */
interface FeatureFlagsConfigsHandler {
    fun handleFeaturesResponse(featuresResponse: JSONObject)

    fun reset() {}
}
