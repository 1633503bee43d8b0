package com.instabug.library.featuresflags.managers

import com.instabug.library.featuresflags.model.IBGFeatureFlag
import java.util.concurrent.Future

/**
 * Keeps the stored feature flags in line with the configs of the features response.
 */
internal interface FeatureFlagsManager {
    /**
     * Deletes every stored flag.
     */
    fun clearCache()

    /**
     * Trims the store to the current limit and gives the flags it keeps.
     */
    fun fetchFeatureFlags(): Future<List<IBGFeatureFlag>>
}
