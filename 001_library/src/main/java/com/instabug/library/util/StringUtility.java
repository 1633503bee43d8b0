package com.instabug.library.util;

/**
 * String helpers.
 */
public final class StringUtility {

    private StringUtility() {
    }

    /**
     * The first {@code maxLength} characters of {@code text}, or the whole text when it is not longer.
     */
    public static String trimString(String text, int maxLength) {
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }
}
