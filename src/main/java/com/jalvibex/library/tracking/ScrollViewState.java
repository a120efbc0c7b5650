package com.jalvibex.library.tracking;

import android.graphics.Point;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The rect history of a scroll container, with its last scroll position and the offset of the
 * app bar that scrolls with it.
 */
class ScrollViewState extends RectHistory {
    private final WeakReference<View> appBarContent;

    /**
     * Null until the container's first scroll is seen.
     */
    Point lastScroll;
    /**
     * Null until the app bar's first offset is seen.
     */
    Integer offset;

    ScrollViewState(WeakReference<View> appBarContent) {
        this.appBarContent = appBarContent;
    }

    /**
     * The app bar that scrolls with the container; null when it has none or it is gone.
     */
    View getAppBarContent() {
        return appBarContent.get();
    }
}
