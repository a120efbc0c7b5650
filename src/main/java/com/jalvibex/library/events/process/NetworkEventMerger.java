/*
 * Filter that swaps a network event for a supplementary event that has the same id and type and
 * carries custom data. The constructor groups the supplements by id once. Each filter call looks
 * up the list for the incoming event's id and takes the first match in list order, copying the
 * original's timestamp onto it. A null supplement list leaves every event unchanged, and isFull
 * always returns false.
 */
package com.jalvibex.library.events.process;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NetworkEventMerger implements EventFilter<NetworkEvent> {
    private final HashMap<String, List<NetworkEvent>> eventsById = new HashMap<>();

    public NetworkEventMerger(List<NetworkEvent> allEvents) {
        if (allEvents != null) {
            for (NetworkEvent event : allEvents) {
                List<NetworkEvent> events = eventsById.get(event.id);
                if (events == null) {
                    events = new ArrayList<>();
                }

                events.add(event);
                // The put is needed for a newly created list and is harmless for an existing one,
                // because it maps the same id to the same list.
                eventsById.put(event.id, events);
            }
        }
    }

    @Override
    public NetworkEvent filter(NetworkEvent original) {
        NetworkEvent resultEvent = original;
        List<NetworkEvent> events = eventsById.get(resultEvent.id);
        if (events != null) {
            // Replace the event with the first supplement of the same type that carries custom data.
            Iterator<NetworkEvent> iterator = events.iterator();
            while (iterator.hasNext()) {
                NetworkEvent event = iterator.next();
                if (event != null && event.custom != null && resultEvent.type.equals(event.type)) {
                    // The supplement object itself is changed, so any other holder of it sees the
                    // original's timestamp from now on.
                    event.timestamp = resultEvent.timestamp;
                    resultEvent = event;
                    break;
                }
            }
        }

        return resultEvent;
    }

    @Override
    public boolean isFull() {
        return false;
    }
}
