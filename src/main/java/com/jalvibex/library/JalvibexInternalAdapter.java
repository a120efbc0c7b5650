package com.jalvibex.library;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.SendBundleInfo;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Where the SDK's own parts hand reports to the running SDK.
 */
public final class JalvibexInternalAdapter {

    private JalvibexInternalAdapter() {
    }

    /**
     * Keeps a native crash's report for sending, beside the reports of the app's crashes. The
     * crash ended the run before this one, whose recording goes with it.
     *
     * @param isLast whether it is the last native crash found in this pass
     */
    public static void uploadNativeCrash(SendBundleInfo sendBundleInfo, boolean isLast) {
        JalvibexCore core = JalvibexCore.getInstance();
        core.getStorage().saveReport(sendBundleInfo, core.getRecordingConfig().getGeneration() - 1);
    }

    /**
     * Whether the host's attachments provider answers away from the thread that asks it; an
     * Android host's answers at once.
     */
    public static boolean areAttachmentsAsync() {
        return false;
    }

    /**
     * Asks the provider for a report's attachments on the SDK's executor.
     */
    public static Future<ArrayList<CustomAttachment>> startGetAttachments(final Report report, String attachmentsDirectory,
                                                                         final ReportAttachmentsProvider provider) {
        return JalvibexCore.getInstance().getExecutor().submit(new Callable<ArrayList<CustomAttachment>>() {
            @Override
            public ArrayList<CustomAttachment> call() {
                return provider.getAttachments(report);
            }
        });
    }
}
