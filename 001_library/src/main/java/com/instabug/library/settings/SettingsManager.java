package com.instabug.library.settings;

import android.view.View;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The SDK's settings.
 */
public class SettingsManager {

    private static volatile SettingsManager instance;

    private final Set<View> privateViews = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    public static SettingsManager getInstance() {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) instance = new SettingsManager();
            }
        }
        return instance;
    }

    /**
     * The views the app marked private, held weakly; add to it to mark one more.
     */
    public Collection<View> getPrivateViews() {
        return privateViews;
    }
}
