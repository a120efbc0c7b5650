package com.jalvibex.library.data;

import com.jalvibex.library.attachment.Report;

/**
 * Where a report and its bundle are kept until sent. A run of the app can have both: the bug
 * report the user sends while it runs, and the report of the crash it ends with (or of an error).
 */
public enum StorageType {
    Crash,
    Bug;

    public static StorageType of(Report.Type type) {
        return type == Report.Type.Bug ? Bug : Crash;
    }
}
