package com.jalvibex.library.attachment;

/**
 * A report of the app to the SDK's server.
 */
public class Report {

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
