package com.instabug.library.networkinterception

import com.instabug.library.featuresflags.configs.b
import com.instabug.library.internal.crossplatform.a
import com.instabug.library.internal.sharedpreferences.CorePrefPropertyKt
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.config.c

object NetworkInterceptionServiceLocator {

    /**
     * Created once on first access and shared by every caller, so all handlers and sanitizers read
     * the same provider.
     */
    @get:JvmStatic
    val configurationProvider: IBGNetworkInterceptionConfigurationProvider by lazy {
        c(
            CorePrefPropertyKt.corePrefFactory()
        )
    }

    @JvmStatic
    fun configurationHandler(): b =
        com.instabug.library.networkinterception.config.b(configurationProvider, a.a_4)

    /**
     * Key sets are rebuilt on each call, so backend key changes reach new sanitizers.
     */
    @JvmStatic
    fun getAutoMaskingSanitizer(): com.instabug.library.sanitize.a =
        com.instabug.library.networkinterception.sanitization.a(
            getAutoMaskingHeaderKeysLowerCase(),
            getAutoMaskingQueryKeysLowerCase()
        )

    // Built-in keys plus the keys configured by the backend, lowercased.
    private fun getAutoMaskingHeaderKeysLowerCase(): Set<String> {
        // Lowercasing both sources into one set merges keys that differ only by case or appear in
        // both sources, so the sanitizer gets each key once.
        return buildSet {
            for (key in com.instabug.library.networkinterception.config.a.b()) add(key.lowercase())
            for (key in configurationProvider.getAutoMaskingBEHeaderKeys()) add(key.lowercase())
        }
    }

    private fun getAutoMaskingQueryKeysLowerCase(): Set<String> {
        return buildSet {
            // The same built-in list seeds query keys as header keys, so a built-in key is masked
            // in both places.
            for (key in com.instabug.library.networkinterception.config.a.b()) add(key.lowercase())
            for (key in configurationProvider.getAutoMaskingBEQueryKeys()) add(key.lowercase())
        }
    }
}
