/*
 * Static facade through which internal parts read session configuration, feature state and
 * availability, report errors and get the current screen name. It holds no state and forwards each
 * call to a singleton or to the service locator.
 */
package com.instabug.library.core;

import androidx.annotation.Nullable;

import com.instabug.library.Feature;
import com.instabug.library.InstabugFeaturesManager;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.sessionV3.di.SessionV3Module;

/**
 * The SDK's core facade for its internal parts.
 */
public final class InstabugCore {

    /**
     * Private so the class is never instantiated; it has only static members.
     */
    private InstabugCore() {
    }

    public static boolean isV3SessionEnabled() {
        return SessionV3Module.INSTANCE.getSessionConfigurations().isV3SessionEnabled();
    }

    public static Feature.State getFeatureState(String feature) {
        return InstabugFeaturesManager.getInstance().getFeatureState(feature);
    }

    public static void reportError(Throwable throwable, @Nullable String message) {
        // Logged at level 1, the default of the two-argument overload.
        IBGDiagnostics.reportNonFatal(throwable, message);
    }

    public static boolean isFeatureAvailable(String feature) {
        return InstabugFeaturesManager.getInstance().isFeatureAvailable(feature);
    }

    public static boolean isFeatureAvailablePersistable(String feature) {
        return InstabugFeaturesManager.getInstance().isFeatureAvailablePersistable(feature);
    }

    /**
     * The full name of the screen the user is on, "NA" when none is.
     */
    public static String getCurrentView() {
        return CoreServiceLocator.getScreenNameProvider().resolveScreenName(CoreServiceLocator.getScreensRoot());
    }
}
