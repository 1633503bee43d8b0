package com.instabug.library.featuresflags.configs

/**
 * the provider of feature flags configs that are obtained from the features response.
 *
 * @see [FeatureFlagsResponseHandler]
 */
internal interface FeatureFlagsConfigsProvider {
    /**
     * obtained from the features response
     *
     * Default value = 2
     */
    var mode: Int

    /**
     * obtained from the features response
     *
     * Default value = 200
     */
    var storeLimit: Int
}
