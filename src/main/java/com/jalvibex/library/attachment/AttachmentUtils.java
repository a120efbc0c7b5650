package com.jalvibex.library.attachment;

import com.jalvibex.library.util.FileArchiver;
import com.jalvibex.library.util.FileHelper;
import com.jalvibex.library.util.Logger;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Puts a report's attachments beside its bundle, ready to be archived.
 */
public final class AttachmentUtils {
    private static final String TAG = AttachmentUtils.class.getSimpleName();

    private AttachmentUtils() {
    }

    /**
     * An attachment written out, with the archive entry of its folder.
     */
    public static class PreparedAttachment {
        public final FileArchiver.Entry entry;
        public final CustomAttachment attachment;

        PreparedAttachment(FileArchiver.Entry entry, CustomAttachment attachment) {
            this.entry = entry;
            this.attachment = attachment;
        }
    }

    /**
     * Writes each attachment into the folder of that name in the directory, under its file name
     * or "attachment_N" after its index. The entries name the folder relative to the directory,
     * the folder the bundle is archived in, so the archive holds "folder/file". Attachments that
     * cannot be written are left out.
     */
    public static ArrayList<PreparedAttachment> prepare(ArrayList<CustomAttachment> attachments, String directory, String folder) {
        ArrayList<PreparedAttachment> prepared = new ArrayList<>();
        File target = new File(directory, folder);
        FileHelper.createFolders(target, false);
        FileArchiver.Entry entry = new FileArchiver.Entry(folder);

        for (int index = 0; index < attachments.size(); ++index) {
            CustomAttachment attachment = attachments.get(index);
            String fileName = attachment.getFileName(MessageFormat.format("attachment_{0}", String.valueOf(index)));
            try {
                FileUtils.writeByteArrayToFile(new File(target, fileName), attachment.getContent());
                prepared.add(new PreparedAttachment(entry, attachment));
            } catch (IOException e) {
                Logger.error(TAG, "Failed to write attachment " + fileName, e);
            }
        }

        return prepared;
    }
}
