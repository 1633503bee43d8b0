package com.instabug.library.model;

import androidx.annotation.Nullable;

/**
 * The state of the app and the SDK, as items of key and value.
 */
public class State {

    public static class StateItem<V> {
        @Nullable
        private final String key;
        @Nullable
        private final V value;

        public StateItem(@Nullable String key, @Nullable V value) {
            this.key = key;
            this.value = value;
        }

        @Nullable
        public String getKey() {
            return key;
        }

        @Nullable
        public V getValue() {
            return value;
        }
    }
}
