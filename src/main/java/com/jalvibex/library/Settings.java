package com.jalvibex.library;

/**
 * The SDK's settings. The server's address is the system property {@code jalvibex.server} (for
 * example {@code http://127.0.0.1:8080}); the SDK names no address of its own.
 */
public class Settings {
    public static final String SERVER_PROPERTY = "jalvibex.server";

    /**
     * The server's address, or null when it is not set.
     */
    public String getServerUrl() {
        return System.getProperty(SERVER_PROPERTY);
    }

    /**
     * The longest gap between two fragments that a merged video bridges with black frames; an
     * older fragment is left out.
     */
    public int getMaxFragmentGapSeconds() {
        return 10;
    }
}
