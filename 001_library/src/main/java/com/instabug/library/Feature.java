package com.instabug.library;

/**
 * Names the states an SDK feature can be in.
 */
public class Feature {

    public enum State {
        ENABLED, DISABLED
    }
}
