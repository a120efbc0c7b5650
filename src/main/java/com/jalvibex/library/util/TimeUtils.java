package com.jalvibex.library.util;

/**
 * Helpers for timestamps and for the int flags recorded with them.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Orders two timestamps: negative, zero or positive as the first is earlier, equal or later.
     */
    public static int compare(long first, long second) {
        return first < second ? -1 : (first == second ? 0 : 1);
    }

    /**
     * True when every bit of {@code flag} is set in {@code value}.
     */
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    /**
     * True when [start1, end1] and [start2, end2] share at least one instant; touching ends
     * count as overlapping.
     */
    public static boolean intervalsOverlap(long start1, long end1, long start2, long end2) {
        return start1 <= end2 && start2 <= end1;
    }
}
