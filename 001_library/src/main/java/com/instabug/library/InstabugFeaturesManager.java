package com.instabug.library;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds each feature's state (set by the app); a feature nobody set is enabled. Nothing in the SDK
 * marks a feature unavailable, so every feature is available.
 */
public class InstabugFeaturesManager {

    private static volatile InstabugFeaturesManager instance;

    private final Map<String, Feature.State> states = new ConcurrentHashMap<>();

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
        return true;
    }

    public boolean isFeatureAvailablePersistable(String feature) {
        return true;
    }
}
