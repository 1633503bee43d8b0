package com.instabug.library.visualusersteps;

/**
 * A product's repro steps and repro screenshots configuration, as the app (SDK) and the backend set it.
 */
public interface ReproConfigurationsProvider {
    boolean isReproStepsEnabled();

    boolean isReproStepsEnabledSDK();

    boolean isReproScreenShotsEnabledSDK();

    boolean isReproScreenshotsAvailable();

    boolean isReproScreenshotsEnabled();

    /**
     * Which product the configuration belongs to: 1 for bug reporting.
     */
    int getReproProxyAuthId();
}
