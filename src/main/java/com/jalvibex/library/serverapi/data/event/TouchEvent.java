package com.jalvibex.library.serverapi.data.event;

import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a touch: its Begin, a Move or its End. The steps of one touch share its id.
 * Coordinates are screen pixels divided by the display scale.
 */
public class TouchEvent extends Event {
    public String id;
    public String type;
    public int x;
    public int y;
    public float force;
    public int tool;
    public float majorRadius;
    public float minorRadius;

    public TouchEvent(long timestamp) {
        super(timestamp);
    }

    /**
     * The tool of a MotionEvent tool type: finger, stylus, mouse or eraser as MotionEvent numbers
     * them, and unknown for any other type.
     */
    public static int getTool(int motionToolType) {
        return motionToolType >= MotionEvent.TOOL_TYPE_UNKNOWN && motionToolType <= MotionEvent.TOOL_TYPE_ERASER
                ? motionToolType
                : MotionEvent.TOOL_TYPE_UNKNOWN;
    }

    public void setTool(int motionToolType) {
        tool = getTool(motionToolType);
    }

    @Override
    protected void putFields(JSONObject obj) throws JSONException {
        obj.putOpt("id", id);
        obj.putOpt("type", type);
        obj.put("x", x);
        obj.put("y", y);
        obj.put("force", force);
        obj.put("tool", tool);
        obj.put("majorRadius", majorRadius);
        obj.put("minorRadius", minorRadius);
    }

    public enum Type {
        Begin, Move, End
    }
}
