package com.jalvibex.library.data;

/**
 * What an activity's or dialog's theme says of its window: whether it floats over the one below
 * and whether that one shows through.
 */
public class ActivityThemeInfo {
    public final boolean IsWindowFloating;
    public final boolean IsWindowTranslucent;

    public ActivityThemeInfo(boolean isWindowFloating, boolean isWindowTranslucent) {
        IsWindowFloating = isWindowFloating;
        IsWindowTranslucent = isWindowTranslucent;
    }
}
