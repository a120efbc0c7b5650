package com.jalvibex.library.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The fragments of one run's recording by path, oldest first, with the bytes per pixel of their
 * frames.
 */
public class CompositeVideoInfo {
    protected final Map<String, VideoInfoItem> items = new LinkedHashMap<>();
    protected int pixelStride;

    public synchronized VideoInfoItem get(String path) {
        return items.get(path);
    }

    public synchronized boolean containsKey(String path) {
        return items.containsKey(path);
    }

    public synchronized Set<Map.Entry<String, VideoInfoItem>> getEntries() {
        return new LinkedHashMap<>(items).entrySet();
    }

    public int getPixelStride() {
        return pixelStride;
    }
}
