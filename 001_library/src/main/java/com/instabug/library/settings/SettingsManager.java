package com.instabug.library.settings;

import android.view.View;

import androidx.annotation.Nullable;

import com.instabug.library.Instabug;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The SDK's settings: the app token it was built with, the base URL of the backend and the views
 * the app marked private.
 */
public class SettingsManager {

    private static final SettingsManager INSTANCE = new SettingsManager();

    @Nullable
    private volatile String baseUrl;

    private final Set<View> privateViews = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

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

    /**
     * The views the app marked private, held weakly; add to it to mark one more.
     */
    public Collection<View> getPrivateViews() {
        return privateViews;
    }
}
