/*
 * The constructor loads the file when it exists. PixelStride falls back to 0 when absent, and each
 * Fragments entry goes into the inherited ordered map. put and setPixelStride change the in-memory
 * state under the object's lock and then rewrite the whole file through save. Read and write
 * errors are only logged, so the object stays usable with what it holds in memory.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.util.FileHelper;
import com.jalvibex.library.util.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

/**
 * The fragments' info kept in a file, so that a later run can send the recording of this one.
 * It is read from the file when made and written back on each change.
 */
public class PersistentCompositeVideoInfo extends CompositeVideoInfo {
    private static final String TAG = PersistentCompositeVideoInfo.class.getSimpleName();
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final File file;

    public PersistentCompositeVideoInfo(String path) {
        file = new File(path);
        try {
            if (file.exists()) {
                JSONObject json = new JSONObject(FileUtils.readFileToString(file, UTF_8));
                pixelStride = json.optInt("PixelStride");
                JSONObject fragments = json.getJSONObject("Fragments");
                // Entries are added in the order keys yields them, and that order becomes the
                // map's order.
                for (Iterator<String> keys = fragments.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    items.put(key, VideoInfoItem.fromJson(fragments.getJSONObject(key)));
                }
            }
        } catch (IOException | JSONException e) {
            // A failure partway through keeps the entries added before it and leaves the rest out.
            Logger.error(TAG, "Failed to read " + path, e);
        }
    }

    public synchronized void put(String path, VideoInfoItem item) {
        items.put(path, item);
        save();
    }

    public synchronized void setPixelStride(int pixelStride) {
        this.pixelStride = pixelStride;
        save();
    }

    /**
     * Called only from the synchronized methods, so the map is not changed while it is written
     * out.
     */
    private void save() {
        try {
            JSONObject fragments = new JSONObject();
            for (Map.Entry<String, VideoInfoItem> entry : items.entrySet()) {
                fragments.put(entry.getKey(), entry.getValue().toJsonObject());
            }
            JSONObject json = new JSONObject().put("PixelStride", pixelStride).put("Fragments", fragments);
            FileHelper.createFolders(file, true);
            // The last argument false overwrites the file instead of appending to it, so the file
            // always holds exactly the current state.
            FileUtils.write(file, json.toString(), UTF_8, false);
        } catch (IOException | JSONException e) {
            Logger.error(TAG, "Failed to write " + file.getPath(), e);
        }
    }
}
