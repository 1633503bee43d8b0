/*
 * Writes the SDK's non-fatal errors and events to the SDK logger; nothing here sends or stores
 * them.
 */
package com.instabug.library.diagnostics;

import androidx.annotation.Nullable;

import com.instabug.library.util.InstabugSDKLogger;

/**
 * Records the SDK's own non-fatal errors and diagnostic events.
 */
public final class IBGDiagnostics {

    private static final String TAG = "IBG-Diagnostics";

    private IBGDiagnostics() {
    }

    public static void reportNonFatal(Throwable throwable, @Nullable String message) {
        reportNonFatal(throwable, message, 1);
    }

    public static void reportNonFatal(Throwable throwable, @Nullable String message, int level) {
        InstabugSDKLogger.e(TAG, "Non-fatal (level " + level + "): " + message, throwable);
    }

    public static void reportNonFatalAndLog(Throwable throwable, @Nullable String message, String tag) {
        reportNonFatal(throwable, message);
        // The error is logged twice: under the diagnostics tag with the throwable, then under the
        // caller's tag with only the message.
        InstabugSDKLogger.e(tag, message);
    }

    public static void logEvent(String eventKey) {
        InstabugSDKLogger.v(TAG, "Event: " + eventKey);
    }
}
