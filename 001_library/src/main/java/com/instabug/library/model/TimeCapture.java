package com.instabug.library.model;

/**
 * The moment something happened, in wall-clock milliseconds and in monotonic nanoseconds.
 */
public class TimeCapture {

    private final long timeStampMillis = System.currentTimeMillis();
    private final long nanoTime = System.nanoTime();

    public long getTimeStampMillis() {
        return timeStampMillis;
    }

    public long getNanoTime() {
        return nanoTime;
    }
}
