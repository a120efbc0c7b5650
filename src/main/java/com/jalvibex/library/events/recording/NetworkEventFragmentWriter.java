/*
 * Stores network events in fragments and exports them under an "events" key. Every exported event
 * passes through a NetworkEventMerger built from the given supplements, so a matching supplement
 * takes the original's place.
 */
package com.jalvibex.library.events.recording;

import com.jalvibex.library.events.process.NetworkEventMerger;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.io.IOException;
import java.util.List;

class NetworkEventFragmentWriter extends BufferedEventStore<NetworkEvent> {
    private static final String TAG = NetworkEventFragmentWriter.class.getSimpleName();

    protected NetworkEventFragmentWriter() {
        super(TAG);
    }

    void sendFragment(List<String> fragmentPaths, long maxTimestamp, String resultFilePath,
                      List<NetworkEvent> supplementaryEvents) throws IOException {
        writeJson(fragmentPaths, maxTimestamp, resultFilePath, "events", 1,
                new NetworkEventMerger(supplementaryEvents), null);
    }
}
