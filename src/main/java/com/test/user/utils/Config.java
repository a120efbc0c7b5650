package com.test.user.utils;

/**
 * App-wide settings.
 */
public class Config {
    /**
     * Zoom used when the map centres on a point: street level.
     */
    public static final float MapDefaultZoom = 16f;
}
