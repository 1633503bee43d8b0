package com.instabug.library.settings;

import androidx.annotation.Nullable;

import com.instabug.library.Instabug;

/**
 * The SDK's settings: the app token it was built with and the base URL of the backend.
 */
public class SettingsManager {

    private static final SettingsManager INSTANCE = new SettingsManager();

    @Nullable
    private volatile String baseUrl;

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    @Nullable
    public String getAppToken() {
        return Instabug.getAppToken();
    }

    @Nullable
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(@Nullable String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
