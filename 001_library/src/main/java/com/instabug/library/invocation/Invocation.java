/*
 * Defines six distinct integer codes for invocation modes, numbered 0 through 5, alongside a
 * source-retained marker annotation.
 */
package com.instabug.library.invocation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Invocation {
    @Retention(RetentionPolicy.SOURCE)
    public @interface InvocationMode {
    }

    /**
     * The codes run consecutively from 0, so a new mode needs an unused number to stay distinct.
     */
    public static final int PROMPT_OPTIONS = 0;
    public static final int NEW_BUG = 1;
    public static final int NEW_FEEDBACK = 2;
    public static final int NEW_CHAT = 3;
    public static final int CHATS = 4;
    public static final int FEATURE_REQUESTS = 5;
}
