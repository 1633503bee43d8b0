/*
 * Stores the feature flags mode and store limit through corePref delegates under the keys "mode"
 * and "limit", with defaults of FFMode.EXPERIMENTS and 200.
 */
package com.instabug.library.featuresflags.configs

import com.instabug.library.featuresflags.constants.FFMode
import com.instabug.library.internal.sharedpreferences.corePref

internal class CorePrefFeatureFlagsConfigsProvider : FeatureFlagsConfigsProvider {

    private val modePref =
        corePref("mode", FFMode.EXPERIMENTS)
    private val storeLimitPref =
        corePref("limit", 200)

    override var mode: Int by modePref

    override var storeLimit: Int by storeLimitPref
}
