package com.instabug.library.internal.crossplatform

import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.screenshot.ScreenshotCaptor

/**
 * Cross-platform core helper that provides internal methods that can be called from other platforms.
 */
object InternalCore {

    /**
     * Checks if a feature is enabled and returns the result asynchronously via a callback.
     * The check runs on an IO thread.
     *
     * @param feature The feature to check, e.g., [CoreFeature.W3C_EXTERNAL_TRACE_ID].
     * @param callback The callback to receive the result.
     */
    fun _isFeatureEnabled(
        @CoreFeature feature: Int,
        callback: FeatureStateCallback,
    ) {
        // Returns at once. The callback later runs on an IO pool thread, not on the caller's
        // thread.
        CoreFeaturesStateManager.isFeatureEnabledAsync(feature, callback)
    }

    /**
     * Returns whether a core feature is currently enabled.
     * Reads directly from the live [NetworkInterceptionServiceLocator] state.
     *
     * @param feature The feature to check, e.g., [CoreFeature.W3C_EXTERNAL_TRACE_ID].
     * @return `true` if the feature is enabled, `false` otherwise.
     */
    fun _isFeatureEnabled(
        @CoreFeature feature: Int,
    ): Boolean {
        // Runs on the calling thread and reads configuration on every call. An unknown feature
        // value gives false.
        return CoreFeaturesStateManager.isFeatureEnabled(feature)
    }

    /**
     * Registers a listener for feature state changes (cross-platform).
     * The listener receives the current [CoreFeaturesState]; passing `null` clears it.
     */
    fun _setFeaturesStateListener(listener: FeaturesStateListener?) {
        // Only one listener is held, so this replaces any earlier one.
        CoreFeaturesStateManager.setFeaturesStateListener(listener)
    }

    fun _setScreenshotCaptor(captor: ScreenshotCaptor) {
        // The captor is stored in CoreServiceLocator.
        CoreServiceLocator.setScreenshotCaptor(captor)
    }

    fun _setOnFeaturesUpdatedListener(listener: OnFeaturesUpdatedListener?) {
        CoreServiceLocator.onFeaturesUpdatedHandler.setListener(listener)
    }

    /**
     * Returns the current network log character limit from the session replay configurations.
     */
    fun get_networkLogCharLimit(): Int {
        // Read fresh from the replay configurations on each call, never cached.
        return CoreFeaturesStateManager.getNetworkLogCharLimit()
    }
}
