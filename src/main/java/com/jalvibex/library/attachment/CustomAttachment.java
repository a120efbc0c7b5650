package com.jalvibex.library.attachment;

/**
 * A file the host app adds to a report: its name in the report, its content and, when it has one,
 * its file name.
 */
public class CustomAttachment {
    private final String name;
    private final byte[] content;
    private final String fileName;

    public CustomAttachment(String name, byte[] content, String fileName) {
        this.name = name;
        this.content = content;
        this.fileName = fileName;
    }

    public String getName() {
        return name;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * The attachment's file name, or the one given when it has none.
     */
    public String getFileName(String fileNameIfMissing) {
        return fileName == null || fileName.isEmpty() ? fileNameIfMissing : fileName;
    }
}
