package com.jalvibex.library.tracking;

import com.jalvibex.library.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A value, such as the keyboard's or a view's rect, with the time from which it held. In a
 * history each entry holds until the next one's time.
 */
public class TimedKeyboardRect<T> {
    public final T value;
    public final long timestamp;

    public TimedKeyboardRect(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The entries of a history that held at some time of [min, max]. The newest holds until now
     * only while {@code current} says so (for the keyboard: shown, or hidden within the period).
     */
    public static <T> List<TimedKeyboardRect<T>> collectInPeriod(List<TimedKeyboardRect<T>> history, long min, long max, boolean current) {
        List<TimedKeyboardRect<T>> result = new ArrayList<>();

        for (int i = 0; i < history.size(); i++) {
            TimedKeyboardRect<T> entry = history.get(i);
            boolean held = i < history.size() - 1
                    ? TimeUtils.intervalsOverlap(entry.timestamp, history.get(i + 1).timestamp, min, max)
                    : current && entry.timestamp <= max;

            if (held) {
                result.add(entry);
            }
        }

        return result;
    }
}
