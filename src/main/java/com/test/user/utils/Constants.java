package com.test.user.utils;

/**
 * Which screens are in the foreground, set by the screens themselves.
 */
public class Constants {
    public static boolean IS_MAINACTIVTY_OPEN = false;
    public static boolean IS_TRACING_ACTIVITY_OPEN = false;
}
