package com.instabug.library;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds each feature's state (set by the app) and availability (set by the backend); a feature nobody
 * set is enabled and available. Availability is also kept in the SDK's preferences.
 */
public class InstabugFeaturesManager {

    private static final String PREFERENCES = "instabug";
    private static final String AVAILABILITY_KEY = "feature_available_";
    private static volatile InstabugFeaturesManager instance;

    private final Map<String, Feature.State> states = new ConcurrentHashMap<>();
    private final Map<String, Boolean> availability = new ConcurrentHashMap<>();

    public static InstabugFeaturesManager getInstance() {
        if (instance == null) {
            synchronized (InstabugFeaturesManager.class) {
                if (instance == null) instance = new InstabugFeaturesManager();
            }
        }
        return instance;
    }

    public Feature.State getFeatureState(String feature) {
        Feature.State state = states.get(feature);
        return state == null ? Feature.State.ENABLED : state;
    }

    public void setFeatureState(String feature, Feature.State state) {
        states.put(feature, state);
    }

    public boolean isFeatureAvailable(String feature) {
        Boolean available = availability.get(feature);
        return available == null || available;
    }

    public boolean isFeatureAvailablePersistable(String feature) {
        Boolean available = availability.get(feature);
        if (available != null) return available;
        SharedPreferences preferences = preferences();
        return preferences == null || preferences.getBoolean(AVAILABILITY_KEY + feature, true);
    }

    public void setFeatureAvailable(String feature, boolean available) {
        availability.put(feature, available);
        SharedPreferences preferences = preferences();
        if (preferences != null) preferences.edit().putBoolean(AVAILABILITY_KEY + feature, available).apply();
    }

    @Nullable
    private static SharedPreferences preferences() {
        Context context = Instabug.getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
