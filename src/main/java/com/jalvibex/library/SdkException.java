package com.jalvibex.library;

/**
 * A failure of the SDK's own work that its caller is to handle, with the kind of failure when it
 * is known.
 */
public class SdkException extends Exception {
    private ErrorType type;

    public SdkException(String message) {
        super(message);
    }

    public SdkException withType(ErrorType type) {
        this.type = type;
        return this;
    }

    public ErrorType getType() {
        return type;
    }

    public enum ErrorType {
        NetworkUnavailable,
        SessionNotInitialized
    }
}
