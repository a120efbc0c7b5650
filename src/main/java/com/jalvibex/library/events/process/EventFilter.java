package com.jalvibex.library.events.process;

/**
 * Lets an event through, changed or not, or drops it by giving null. Once full it takes no more.
 */
public interface EventFilter<T> {
    T filter(T event);

    boolean isFull();
}
