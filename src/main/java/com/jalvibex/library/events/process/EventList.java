/*
 * Collects the events that survive the inherited filter into an in-memory list. accept casts each
 * incoming object to the element type and routes it through add.
 */
package com.jalvibex.library.events.process;

import com.jalvibex.library.serverapi.data.event.Event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventList<T extends Event> extends EventProcessor {
    private final List<T> events = new ArrayList<>();

    @Override
    public void accept(Object event) throws IOException {
        add((T) event);
    }

    public void add(T ev) {
        // The filter may drop the event by returning null.
        ev = (T) applyFilter(ev);
        if (ev != null) {
            events.add(ev);
        }
    }

    /**
     * Returns the backing list itself, so callers see later additions and can change its contents.
     */
    public List<T> getEvents() {
        return events;
    }
}
