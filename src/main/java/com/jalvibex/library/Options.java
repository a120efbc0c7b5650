package com.jalvibex.library;

import com.jalvibex.library.attachment.Report;

/**
 * How the SDK records: masking, video scale, still frames, dialog polling and WebView tracking.
 */
public class Options {

    /**
     * Privacy rects are clipped to the visible area, and the whole screen is masked when the app
     * shares the screen from the right or the bottom.
     */
    public boolean isClippingEnabled() {
        return true;
    }

    /**
     * Video pixels per screen pixel; below 1 frames are scaled down.
     */
    public float getVideoScale() {
        return 1f;
    }

    /**
     * WebViews get the script that records their AJAX requests.
     */
    public boolean isAjaxEnabled() {
        return true;
    }

    /**
     * The longest request or response body, in characters, that the WebView script records.
     */
    public int getMaxBodyDataLength() {
        return 10 * 1024;
    }

    /**
     * When recording stops, one still frame of the screen is kept.
     */
    public boolean isSingleFrameEnabled() {
        return true;
    }

    /**
     * Dialogs and popups opened after an activity started are found by polling the app's
     * windows; true turns that off.
     */
    public boolean isPollingDisabled() {
        return false;
    }

    /**
     * The severity the SDK's own reports, such as those of crashes, are sent with.
     */
    public Report.Severity getReportPriority() {
        return Report.Severity.Normal;
    }
}
