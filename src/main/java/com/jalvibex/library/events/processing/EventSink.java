package com.jalvibex.library.events.processing;

import java.io.IOException;

/**
 * Takes the events read back from the fragment files, until it has had enough.
 */
public interface EventSink<T> {
    void accept(T event) throws IOException;

    boolean isDone();
}
