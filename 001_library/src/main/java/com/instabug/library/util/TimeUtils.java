/*
 * Static wrappers that return System's wall-clock milliseconds and monotonic nanoseconds
 * unchanged.
 */
package com.instabug.library.util;

public final class TimeUtils {

    private TimeUtils() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long nanoTime() {
        return System.nanoTime();
    }
}
