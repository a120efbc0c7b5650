package com.jalvibex.library.tracking;

import java.util.List;

/**
 * The regions to mask in the frames of a period; {@code rects} is null when the whole screen is.
 */
public class PrivacyRegions {
    public final PrivacyResult result;
    public final List<TimedRect> rects;

    public PrivacyRegions(PrivacyResult result, List<TimedRect> rects) {
        this.result = result;
        this.rects = rects;
    }
}
