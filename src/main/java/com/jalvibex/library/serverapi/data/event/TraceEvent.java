package com.jalvibex.library.serverapi.data.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value a trace takes at a moment: a String, a Boolean or a number.
 */
public class TraceEvent extends Event {
    public Object value;
    /**
     * What the trace store's listener gets in place of the value, when set. It is not stored.
     */
    public transient Object valueForListener;

    /**
     * The value taken now.
     */
    public TraceEvent(Object value) {
        this.value = value;
    }

    @Override
    protected void putFields(JSONObject obj) throws JSONException {
        obj.putOpt("value", value);
    }
}
