package com.jalvibex.library.events;

/**
 * Told when the network or the app's state changes.
 */
public interface TraceValueListener {
    void onValueChanged(String name, Object value);
}
