/*
 * Streams the events that survive the inherited filter to a Writer as comma-separated JSON
 * objects; accept casts and delegates to write. No enclosing brackets are written here.
 */
package com.jalvibex.library.events.process;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;

import java.io.IOException;
import java.io.Writer;

public class EventWriter<T extends JsonSerializable> extends EventProcessor {
    private final Writer writer;
    private boolean wroteAny;

    @Override
    public void accept(Object event) throws IOException {
        write((T) event);
    }

    public EventWriter(Writer fileWriter) {
        writer = fileWriter;
    }

    public void write(T ev) throws IOException {
        ev = (T) applyFilter(ev);
        if (ev != null) {
            // wroteAny puts a comma before every object except the first, so three kept events
            // come out as a,b,c.
            if (wroteAny) {
                writer.append(',');
            }

            writer.append(JsonUtils.toJsonString(ev.toJsonObject()));
            wroteAny = true;
        }
    }
}
