package com.jalvibex.library.events;

/**
 * A part of the SDK that the core starts and stops.
 */
public interface Startable {

    void start();

    void stop();
}
