package com.jalvibex.library;

/**
 * The engine that captures the app's screen for the recording; the core hands out the one in use.
 */
public abstract class BaseFrameCapturer {

    /**
     * Whether the engine is capturing frames now.
     */
    public abstract boolean isActive();
}
