package com.instabug.library.core;

import androidx.annotation.Nullable;

import com.instabug.library.diagnostics.IBGDiagnostics;

/**
 * The SDK's core facade for its internal parts.
 */
public final class InstabugCore {

    private InstabugCore() {
    }

    public static void reportError(Throwable throwable, @Nullable String message) {
        IBGDiagnostics.reportNonFatal(throwable, message);
    }
}
