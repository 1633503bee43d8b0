package com.instabug.library.featuresflags.configs

import org.json.JSONObject

/**
 * Takes its part of the features response; reset() brings its settings back to the defaults.
 */
interface FeatureFlagsConfigsHandler {
    fun handleFeaturesResponse(featuresResponse: JSONObject)

    fun reset() {}
}
