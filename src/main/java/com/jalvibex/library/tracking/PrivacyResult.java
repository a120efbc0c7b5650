package com.jalvibex.library.tracking;

/**
 * What a recorded frame must hide: nothing, the listed rects, or the whole screen.
 */
public enum PrivacyResult {
    None,
    Rects,
    WholeScreen
}
