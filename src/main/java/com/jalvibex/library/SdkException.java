package com.jalvibex.library;

/**
 * A failure of the SDK's own work that its caller is to handle.
 */
public class SdkException extends Exception {

    public SdkException(String message) {
        super(message);
    }
}
