package com.instabug.library.settings;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import com.instabug.library.Instabug;
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;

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
    private static final int PLATFORM_ANDROID = 2;

    @Nullable
    private volatile String baseUrl;

    @Nullable
    private volatile IBGSdkCoreEvent.ReproState reproConfigurations;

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
     * The platform the app runs on: Android (2) unless the manifest names another.
     */
    public int getCurrentPlatform() {
        Context context = Instabug.getApplicationContext();
        return context == null ? PLATFORM_ANDROID : ManifestConfig.getInstance(context).mapPlatform(PLATFORM_ANDROID);
    }

    /**
     * The app's repro modes by product, or null while the app set none.
     */
    @Nullable
    public IBGSdkCoreEvent.ReproState getReproConfigurations() {
        return reproConfigurations;
    }

    public void setReproConfigurations(@Nullable IBGSdkCoreEvent.ReproState reproConfigurations) {
        this.reproConfigurations = reproConfigurations;
    }

    /**
     * The views the app marked private, held weakly; add to it to mark one more.
     */
    public Collection<View> getPrivateViews() {
        return privateViews;
    }
}
