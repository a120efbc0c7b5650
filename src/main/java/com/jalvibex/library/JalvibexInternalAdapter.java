package com.jalvibex.library;

import com.jalvibex.library.data.SendBundleInfo;

/**
 * Where the SDK's own parts hand reports to the running SDK.
 */
public final class JalvibexInternalAdapter {

    private JalvibexInternalAdapter() {
    }

    /**
     * Keeps a native crash's report for sending, beside the reports of the app's crashes.
     *
     * @param isLast whether it is the last native crash found in this pass
     */
    public static void uploadNativeCrash(SendBundleInfo sendBundleInfo, boolean isLast) {
        JalvibexCore.getInstance().getStorage().saveReport(sendBundleInfo);
    }
}
