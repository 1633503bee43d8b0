/*
 * Static wrappers over android.util.Log. Each message passes through String.valueOf, so a null
 * message is logged as the text "null".
 */
package com.instabug.library.util;

import android.util.Log;

import androidx.annotation.Nullable;

/**
 * The SDK's logger, on {@link Log}.
 */
public final class InstabugSDKLogger {

    /**
     * Private, so the class is used only through its static methods.
     */
    private InstabugSDKLogger() {
    }

    public static void e(String tag, @Nullable String message, @Nullable Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void e(String tag, @Nullable String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * Uses the class's simple name as the tag.
     */
    public static void e(Class<?> clazz, @Nullable String message, @Nullable Throwable throwable) {
        e(clazz.getSimpleName(), message, throwable);
    }

    public static void w(String tag, @Nullable String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void i(String tag, @Nullable String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void d(String tag, @Nullable String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void v(String tag, @Nullable String message) {
        Log.v(tag, String.valueOf(message));
    }
}
