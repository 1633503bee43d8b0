/*
 * Keeps the one built SDK instance in a volatile static field; the static getters return its
 * context and token, or null before any build. Builder keeps the application context of whatever
 * context it is given. Each build publishes a new instance, replacing any earlier one, before
 * starting the SDK.
 */
package com.instabug.library;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.invocation.InstabugInvocationEvent;

/**
 * The SDK's entry point: {@link Builder#build()} starts it.
 */
public class Instabug {

    @Nullable
    private static volatile Instabug instance;

    private final Context applicationContext;
    private final String appToken;

    private Instabug(Context applicationContext, String appToken) {
        this.applicationContext = applicationContext;
        this.appToken = appToken;
    }

    public static boolean isBuilt() {
        return instance != null;
    }

    @Nullable
    public static Context getApplicationContext() {
        // Read once into a local, so a concurrent build cannot swap the instance between the null
        // check and the field read.
        Instabug current = instance;
        return current == null ? null : current.applicationContext;
    }

    @Nullable
    public static String getAppToken() {
        Instabug current = instance;
        return current == null ? null : current.appToken;
    }

    public static class Builder {
        private final Context applicationContext;
        private final String appToken;

        public Builder(@NonNull Context context, @NonNull String appToken,
                       @NonNull InstabugInvocationEvent... invocationEvents) {
            this.applicationContext = context.getApplicationContext();
            this.appToken = appToken;
        }

        public Instabug build() {
            synchronized (Instabug.class) {
                Instabug built = new Instabug(applicationContext, appToken);
                // Set before the SDK start, so isBuilt already returns true while start runs; the
                // context must be an Application for the cast below.
                instance = built;
                SdkStart.INSTANCE.start((Application) applicationContext);
                return built;
            }
        }
    }
}
