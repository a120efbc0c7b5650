package com.jalvibex.library.events.process;

import com.jalvibex.library.events.processing.EventMapper;
import com.jalvibex.library.events.processing.EventSink;

/**
 * A sink that passes each event through its filter, then shows the events that remain to its
 * mapper. With neither set, events pass unchanged.
 */
public abstract class EventProcessor implements EventSink {
    private EventFilter filter;
    private EventMapper mapper;

    public void setFilter(EventFilter filter) {
        this.filter = filter;
    }

    public void setMapper(EventMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * The event as the filter lets it through, or null when the filter drops it.
     */
    protected Object applyFilter(Object event) {
        if (filter != null) {
            event = filter.filter(event);
        }

        if (event != null && mapper != null) {
            mapper.check(event);
        }

        return event;
    }

    /**
     * True once the filter is full.
     */
    @Override
    public boolean isDone() {
        return filter != null && filter.isFull();
    }
}
