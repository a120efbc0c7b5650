package com.jalvibex.library.events.process;

import com.jalvibex.library.events.processing.EventMapper;

/**
 * Checks each event sent, such as for errors.
 */
public interface EventConsumer<T> extends EventMapper<T> {
}
