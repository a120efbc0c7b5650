package com.jalvibex.library.attachment;

/**
 * A report of the app to the SDK's server: what it tells of and how severe it is, as a host's
 * attachments provider sees it.
 */
public class Report {
    public final Type type;
    public final Severity severity;

    public Report(Type type, Severity severity) {
        this.type = type;
        this.severity = severity;
    }

    /**
     * What the report tells of: a crash of the app, an error (such as a native crash) or a bug the
     * user reports.
     */
    public enum Type {
        Crash,
        Error,
        Bug
    }

    public enum Severity {
        Low,
        Normal,
        High
    }
}
