package com.jalvibex.library.events.processing;

/**
 * Is shown each event that passes the filter on its way out of the store.
 */
public interface EventMapper<T> {
    void check(T event);
}
