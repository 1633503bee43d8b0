package com.instabug.library;

public class APIBuildChecker {

    /**
     * Checks if Instabug is built and if not throws IllegalStateException
     */
    public static void check() {
        // Guard for public API entry points; fails fast unless build() has completed.
        if (!Instabug.isBuilt()) {
            throw new IllegalStateException("Instabug API called before Instabug.Builder().build() was called");
        }
    }
}
