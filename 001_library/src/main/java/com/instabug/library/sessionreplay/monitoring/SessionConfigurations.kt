package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.screenshot.analytics.ScreenshotsErrorCodes
import com.instabug.library.visualusersteps.ReproConfigurationsProvider

/**
 * The error codes of what the repro configurations switch off in a session that started with the
 * feature on.
 */
internal class SessionConfigurations(configurations: ReproConfigurationsProvider, isFeatureEnabled: Boolean) {
    val errorCodes: List<String> = if (!isFeatureEnabled) emptyList() else listOfNotNull(
        ScreenshotsErrorCodes.CR_REPRO_STEPS_DISABLED_SDK.takeUnless { configurations.isReproStepsEnabledSDK },
        ScreenshotsErrorCodes.CR_SCREENSHOTS_DISABLED_SDK.takeUnless { configurations.isReproScreenShotsEnabledSDK },
        ScreenshotsErrorCodes.CR_RSA_DISABLED_BE.takeUnless { configurations.isReproScreenshotsAvailable }
    )
}
