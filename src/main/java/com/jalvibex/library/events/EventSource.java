package com.jalvibex.library.events;

/**
 * The source of the system traces: the trace store takes their current values from it each
 * time it opens a new file.
 */
public interface EventSource extends TraceSource {
}
