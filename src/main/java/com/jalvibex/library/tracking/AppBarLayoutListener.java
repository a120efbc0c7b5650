package com.jalvibex.library.tracking;

import android.support.design.widget.AppBarLayout;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Wraps the two possible variants of {@code OnOffsetChangedListener}
 * (support-design vs. Material Components) so callers only deal with the
 * single {@link OffsetCallback} functional interface.
 */
class AppBarLayoutListener {

    /** Simplified callback invoked when the AppBarLayout's vertical offset changes. */
    public interface OffsetCallback {
        /**
         * Called when the AppBarLayout's vertical offset changes.
         *
         * @param view   the AppBarLayout whose offset changed
         * @param offset the new vertical offset in pixels
         */
        void onOffsetChanged(View view, int offset);
    }

    private final OffsetCallback callback;
    /**
     * Any type other than 1 or 2 leaves listener null, and attachListener then does nothing.
     */
    private int listenerType;
    private Object listener;

    /**
     * @param androidLibraryType 2 for the support design library, 1 for Material Components
     */
    public AppBarLayoutListener(@NonNull OffsetCallback callback, int androidLibraryType) {
        this.callback = callback;
        this.listenerType = androidLibraryType;

        // Only the listener for the chosen library is ever created.
        if (androidLibraryType == 2) {
            createSupportListener();
        } else if (androidLibraryType == 1) {
            createMaterialListener();
        }
    }

    /**
     * Attaches the stored listener to {@code view}, detaching any previous
     * <em>this</em> listener first to prevent duplicates.
     *
     * @param view the AppBarLayout instance to observe
     */
    public void attachListener(View view) {
        if (this.listenerType == 2) {
            attachSupportListener(view);
        } else if (this.listenerType == 1) {
            attachMaterialListener(view);
        }
    }

    private void createSupportListener() {
        this.listener = new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout layout, int offset) {
                callback.onOffsetChanged(layout, offset);
            }
        };
    }

    private void createMaterialListener() {
        this.listener = new com.google.android.material.appbar.AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(com.google.android.material.appbar.AppBarLayout layout, int offset) {
                // The layout is handed on as a plain View, so callers never depend on either
                // library's type.
                callback.onOffsetChanged(layout, offset);
            }
        };
    }

    private void attachSupportListener(View view) {
        // Throws ClassCastException if view is not the AppBarLayout class of the library chosen at
        // construction.
        AppBarLayout layout = (AppBarLayout) view;
        // Removing the same instance before adding it means repeated attach calls on one view
        // leave a single registration.
        layout.removeOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) listener);
        layout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) listener);
    }

    private void attachMaterialListener(View view) {
        com.google.android.material.appbar.AppBarLayout layout = (com.google.android.material.appbar.AppBarLayout) view;
        // Same remove-then-add as the support variant, so attachListener can be called repeatedly.
        layout.removeOnOffsetChangedListener((com.google.android.material.appbar.AppBarLayout.OnOffsetChangedListener) listener);
        layout.addOnOffsetChangedListener((com.google.android.material.appbar.AppBarLayout.OnOffsetChangedListener) listener);
    }
}
