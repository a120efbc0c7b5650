package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * Gives the current value of each of its traces, by name.
 */
public interface TraceSource {
    HashMap<String, TraceEvent> getTraceEvents();
}
