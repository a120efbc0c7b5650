package com.jalvibex.library.util;

import android.content.Context;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Upper-cases the text by the rules of the context's locale. Null gives null.
     */
    @SuppressWarnings("deprecation")
    public static String toUpperCase(Context context, String text) {
        if (text == null) {
            return null;
        }

        return text.toUpperCase(context.getResources().getConfiguration().locale);
    }

    public static String getLineSeparator() {
        return System.getProperty("line.separator", "\n");
    }
}
