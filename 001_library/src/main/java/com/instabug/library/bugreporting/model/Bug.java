package com.instabug.library.bugreporting.model;

/**
 * A report the user sends.
 */
public class Bug {

    /**
     * The kind of report.
     */
    public enum Type {
        BUG,
        FEEDBACK
    }
}
