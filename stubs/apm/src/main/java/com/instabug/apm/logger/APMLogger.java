/* Stand-in for the vendor's separate APM SDK (com.instabug.apm), not served: its logger, on android.util.Log. */
package com.instabug.apm.logger;

import android.util.Log;

public final class APMLogger {
    private static final String TAG = "IBG-APM";

    private APMLogger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
