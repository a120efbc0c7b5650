package com.jalvibex.library.data;

/**
 * How much free storage the device has left. Below Normal the SDK records less, and at Critical
 * it keeps only what a crash report needs.
 */
public enum DiskMemoryLevel {
    Normal,
    Low,
    Critical;

    public static boolean isNormal(DiskMemoryLevel level) {
        return level == Normal;
    }
}
