package com.jalvibex.library.data;

import com.jalvibex.library.OrientationMode;
import com.jalvibex.library.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is known of one recorded fragment: when it starts, how long it lasts (null until the next
 * fragment or the stop closes it), whether it holds video, and the orientation and disk level it
 * was recorded at.
 */
public class VideoInfoItem implements JsonSerializable {
    public long TimestampMs;
    public Long DurationMs;
    public boolean HasVideo;
    public OrientationMode Orientation;
    public DiskMemoryLevel DiskMemoryLevel;

    public VideoInfoItem(long timestampMs, boolean hasVideo, OrientationMode orientation, DiskMemoryLevel diskMemoryLevel) {
        TimestampMs = timestampMs;
        HasVideo = hasVideo;
        Orientation = orientation;
        DiskMemoryLevel = diskMemoryLevel;
    }

    public long getEndTimestamp() {
        return TimestampMs + (DurationMs == null ? 0 : DurationMs);
    }

    /**
     * Sets the duration so that the fragment ends at the timestamp.
     */
    public void setEndTimestamp(long endTimestampMs) {
        DurationMs = endTimestampMs - TimestampMs;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("TimestampMs", TimestampMs);
            json.put("DurationMs", DurationMs);
            json.put("HasVideo", HasVideo);
            json.put("Orientation", Orientation);
            json.put("DiskMemoryLevel", DiskMemoryLevel);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    static VideoInfoItem fromJson(JSONObject json) {
        VideoInfoItem item = new VideoInfoItem(json.optLong("TimestampMs"), json.optBoolean("HasVideo"),
                json.has("Orientation") ? OrientationMode.valueOf(json.optString("Orientation")) : null,
                json.has("DiskMemoryLevel") ? com.jalvibex.library.data.DiskMemoryLevel.valueOf(json.optString("DiskMemoryLevel")) : null);
        item.DurationMs = json.has("DurationMs") ? json.optLong("DurationMs") : null;
        return item;
    }
}
