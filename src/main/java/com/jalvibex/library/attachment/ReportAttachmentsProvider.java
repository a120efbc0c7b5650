package com.jalvibex.library.attachment;

import java.util.ArrayList;

/**
 * The host app's part in a report: the files it adds to it, or null for none.
 */
public interface ReportAttachmentsProvider {
    ArrayList<CustomAttachment> getAttachments(Report report);
}
