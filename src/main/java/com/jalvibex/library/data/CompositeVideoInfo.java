package com.jalvibex.library.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The fragments of one run's recording by path, oldest first, with the bytes per pixel of their
 * frames.
 */
public class CompositeVideoInfo {
    protected final Map<String, VideoInfoItem> items = new LinkedHashMap<>();
    protected int pixelStride;
    private final String bundleId = UUID.randomUUID().toString();

    public synchronized VideoInfoItem get(String path) {
        return items.get(path);
    }

    public synchronized boolean containsKey(String path) {
        return items.containsKey(path);
    }

    public synchronized Set<Map.Entry<String, VideoInfoItem>> getEntries() {
        return new LinkedHashMap<>(items).entrySet();
    }

    /**
     * The fragments' paths, oldest first.
     */
    public synchronized ArrayList<String> getKeys() {
        return new ArrayList<>(items.keySet());
    }

    /**
     * The id of the bundle that is made from these fragments.
     */
    public String getBundleId() {
        return bundleId;
    }

    public int getPixelStride() {
        return pixelStride;
    }
}
