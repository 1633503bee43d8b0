/*
 * Counts product-level reasons for missing screenshots from changes in repro settings, and adds
 * those counts to a wrapped holder's analytics. An OnConfigurationChanged event runs
 * handleConfigurations, which compares each current flag with the value kept from the previous
 * call. A ResetEvent clears the counts and sets every kept flag back to true. getAnalytics takes
 * the holder's analytics, or an empty one when repro screenshots are off, and writes the product
 * counts over it.
 */
package com.instabug.library.screenshot.analytics

import androidx.annotation.VisibleForTesting
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import java.util.concurrent.atomic.AtomicInteger

internal class ProductAnalyticsCollector(
    private val analyticsHolder: ScreenshotsAnalyticsHolder,
    private val reproConfigurations: ReproConfigurationsProvider
) : ScreenshotsAnalyticsHolder,
    Subscriber<AnalyticsEvent> {

    /**
     * Maps an error code to the number of times its setting was turned off since the last reset.
     */
    private val productErrors: MutableMap<String, AtomicInteger> = mutableMapOf()

    /**
     * All flags start as true, so a setting that is already off at the first check is counted
     * once.
     */
    private var previousReproStepsEnabled: Boolean = true
    private var previousReproScreenshotsEnabled: Boolean = true
    private var previousReproScreenshotsAvailable: Boolean = true
    private var previousIsFeatureAvailable = true

    private fun updateFeatureState(
        currentState: Boolean,
        previousState: Boolean,
        errorCode: String
    ): Boolean {
        // Only a change from true to false counts. Previous true and current false adds 1, a
        // second false call adds nothing, and true followed by false again adds 1 more.
        if (!currentState && previousState) {
            productErrors.getOrPut(errorCode) { AtomicInteger() }.incrementAndGet()
        }
        return currentState
    }

    // Adjust error codes for different scenarios related to reproduction steps
    private fun adjustReproStepsDisabledSDKErrorCodes(reproAuthId: Int): String {
        // An auth id of 1 selects the BR_ code, and any other value selects the CR_ code. The two
        // methods below follow the same rule.
        return if (reproAuthId == 1) ScreenshotsErrorCodes.BR_REPRO_STEPS_DISABLED_SDK else ScreenshotsErrorCodes.CR_REPRO_STEPS_DISABLED_SDK
    }

    // Adjust error codes for different scenarios related to screenshot capabilities
    private fun adjustScreenShotDisabledSDKErrorCodes(reproAuthId: Int): String {
        return if (reproAuthId == 1) ScreenshotsErrorCodes.BR_SCREENSHOTS_DISABLED_SDK else ScreenshotsErrorCodes.CR_SCREENSHOTS_DISABLED_SDK
    }

    // Adjust error codes for different scenarios related to repro screenshots being unavailable
    private fun adjustRSADisabledBEErrorCodes(reproAuthId: Int): String {
        return if (reproAuthId == 1) ScreenshotsErrorCodes.BR_RSA_DISABLED_BE else ScreenshotsErrorCodes.CR_RSA_DISABLED_BE
    }

    override fun onNewEvent(event: AnalyticsEvent) {
        if (event is AnalyticsEvent.ScreenshotEvent.OnConfigurationChanged) {
            handleConfigurations()
        }

        if (event is AnalyticsEvent.ResetEvent) {
            productErrors.clear()
            previousIsFeatureAvailable = true
            previousReproStepsEnabled = true
            previousReproScreenshotsEnabled = true
            previousReproScreenshotsAvailable = true
        }
    }

    fun handleConfigurations() {

        previousIsFeatureAvailable = updateFeatureState(InstabugCore.isFeatureAvailable("REPRO_STEPS"), previousIsFeatureAvailable, ScreenshotsErrorCodes.REPRO_STEPS_DISABLED_BE)

        previousReproStepsEnabled = updateFeatureState(
            reproConfigurations.isReproStepsEnabledSDK,
            previousReproStepsEnabled,
            adjustReproStepsDisabledSDKErrorCodes(reproConfigurations.getReproProxyAuthId())
        )

        // A screenshot setting that turns off is counted only while repro steps are on. The next
        // line stores the value either way, so a drop that happened while steps were off is never
        // counted later.
        if (previousReproStepsEnabled) {
            updateFeatureState(
                reproConfigurations.isReproScreenShotsEnabledSDK,
                previousReproScreenshotsEnabled,
                adjustScreenShotDisabledSDKErrorCodes(reproConfigurations.getReproProxyAuthId())
            )
        }

        previousReproScreenshotsEnabled = reproConfigurations.isReproScreenShotsEnabledSDK

        previousReproScreenshotsAvailable = updateFeatureState(
            reproConfigurations.isReproScreenshotsAvailable,
            previousReproScreenshotsAvailable,
            adjustRSADisabledBEErrorCodes(reproConfigurations.getReproProxyAuthId())
        )
    }

    override fun getAnalytics(): ScreenshotAnalytics {
        // When repro screenshots are disabled, the holder's counts are dropped and only the
        // product error codes are reported.
        return if (reproConfigurations.isReproScreenshotsEnabled) {
            analyticsHolder.getAnalytics()
        } else {
            ScreenshotAnalytics()
        }.also { analytics ->
            analytics.adjustErrorCodes(productErrors)

        }
    }

    @VisibleForTesting
    fun getProductErrors() = productErrors
}
