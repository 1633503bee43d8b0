/*
 * Applies the "feature_flags" section of a features response. It first writes the mode and store
 * limit into the configs provider, then reads the stored mode back. A disabled mode clears the
 * manager's cache, and any other mode asks the manager to fetch feature flags.
 */
package com.instabug.library.featuresflags.configs

import com.instabug.library.featuresflags.constants.FFMode
import com.instabug.library.featuresflags.managers.FeatureFlagsManager
import org.json.JSONObject

internal class FeatureFlagsResponseHandler(
    private val featureFlagsConfigsProvider: FeatureFlagsConfigsProvider,
    private val featureFlagsManager: FeatureFlagsManager
) : FeatureFlagsConfigsHandler {

    override fun handleFeaturesResponse(featuresResponse: JSONObject) {
        val featureFlagsJson = featuresResponse.optJSONObject("feature_flags")
        // If the section is missing, the key is absent or the value is not numeric, the mode falls
        // back to EXPERIMENTS, so an empty response stores mode 2 and limit 200.
        featureFlagsConfigsProvider.mode = featureFlagsJson?.optInt("mode", FFMode.EXPERIMENTS) ?: FFMode.EXPERIMENTS
        featureFlagsConfigsProvider.storeLimit = featureFlagsJson?.optInt("limit", 200) ?: 200
        when (featureFlagsConfigsProvider.mode) {
            FFMode.DISABLED -> {
                featureFlagsManager.clearCache()
            }

            else -> {
                // Any mode other than disabled shares the same processing flow
                featureFlagsManager.fetchFeatureFlags()
            }
        }
    }

    override fun reset() {
        super.reset()
    }
}
