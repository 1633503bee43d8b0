/*
 * Holds shared network-interception services and builds the config applier and auto-masking
 * sanitizer from them. The provider and broadcaster are created once, on first access. The applier
 * and sanitizer are built new on each call. The sanitizer's header and query key sets both start
 * from the default keys and add the provider's configured keys at build time.
 */
package com.instabug.library.networkinterception

import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler
import com.instabug.library.internal.crossplatform.CoreFeaturesStateManager
import com.instabug.library.internal.sharedpreferences.corePrefFactory
import com.instabug.library.model.NetworkLog
import com.instabug.library.networkinterception.config.CorePrefNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.config.NetworkInterceptionConfigApplier
import com.instabug.library.networkinterception.config.NetworkInterceptionDefaults
import com.instabug.library.networkinterception.dispatch.NetworkLogBroadcaster
import com.instabug.library.networkinterception.sanitization.AutoMaskingSanitizer
import com.instabug.library.sanitize.Sanitizer

object NetworkInterceptionServiceLocator {

    /**
     * Java callers get a static getter. The lazy block builds the provider once, on first access.
     */
    @get:JvmStatic
    val configurationProvider: IBGNetworkInterceptionConfigurationProvider by lazy {
        CorePrefNetworkInterceptionConfigurationProvider(
            corePrefFactory()
        )
    }

    internal val networkLogBroadcaster by lazy { NetworkLogBroadcaster() }

    /**
     * Every call creates a new applier, but all of them share the one lazy provider.
     */
    @JvmStatic
    fun configurationHandler(): FeatureFlagsConfigsHandler =
        NetworkInterceptionConfigApplier(configurationProvider, CoreFeaturesStateManager)

    /**
     * Key sets are read when this is called, so a sanitizer built earlier keeps the keys it got
     * then.
     */
    @JvmStatic
    fun getAutoMaskingSanitizer(): Sanitizer<NetworkLog> =
        AutoMaskingSanitizer(
            getAutoMaskingHeaderKeysLowerCase(),
            getAutoMaskingQueryKeysLowerCase()
        )

    // Built-in keys plus the keys configured by the backend, lowercased.
    private fun getAutoMaskingHeaderKeysLowerCase(): Set<String> {
        // Lowercasing into a set removes duplicates, so "Authorization" and "authorization" become
        // one entry.
        return buildSet {
            for (key in NetworkInterceptionDefaults.getDefaultAutoMaskingKeys()) add(key.lowercase())
            for (key in configurationProvider.autoMaskingBEHeaderKeys) add(key.lowercase())
        }
    }

    private fun getAutoMaskingQueryKeysLowerCase(): Set<String> {
        // Uses the same defaults as the header set but a separate list of configured query keys.
        return buildSet {
            for (key in NetworkInterceptionDefaults.getDefaultAutoMaskingKeys()) add(key.lowercase())
            for (key in configurationProvider.autoMaskingBEQueryKeys) add(key.lowercase())
        }
    }
}
