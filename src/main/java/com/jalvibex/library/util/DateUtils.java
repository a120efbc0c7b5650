package com.jalvibex.library.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the SDK's server reads them.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The time in ISO 8601 form, in UTC with milliseconds, e.g. "2024-05-01T10:15:30.250Z".
     */
    public static String formatTimestamp(long timestampMs) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestampMs));
    }
}
