package com.jalvibex.library;

import android.app.Application;

import com.jalvibex.library.attachment.ReportAttachmentsProvider;

/**
 * The SDK's public start. The host app calls {@link #launch} once, from its
 * {@code Application.onCreate}. The SDK's server address is the system property
 * {@code jalvibex.server} (see {@link Settings}).
 */
public final class Jalvibex {
    public static final String TAG = "Jalvibex";
    public static final String LOG_TAG = TAG;

    private Jalvibex() {
    }

    /**
     * Starts the SDK for the app: the core is made and starts following the app's activities.
     * Later calls leave the running SDK as it is.
     *
     * @param application the host's Application
     * @param appToken    the app's token on the SDK's server
     */
    public static void launch(Application application, String appToken) {
        JalvibexCore.launch(application, appToken);
    }

    /**
     * Opens the SDK's report screen over the app's screen in front, where the user describes a
     * problem and sends it, with a screenshot of that screen and the recording of this run.
     */
    public static void showReportScreen() {
        JalvibexCore.getInstance().showReportScreen();
    }

    /**
     * Sets the host's provider of the files added to each report the SDK sends.
     */
    public static void setAttachmentsProvider(ReportAttachmentsProvider provider) {
        JalvibexCore.getInstance().getSendManager().setAttachmentsProvider(provider);
    }
}
