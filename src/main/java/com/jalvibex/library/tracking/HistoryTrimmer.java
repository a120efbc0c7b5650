package com.jalvibex.library.tracking;

import java.util.List;

/**
 * Drops the entries of a timed history that stopped holding (a newer entry began) longer ago than
 * a given time; the newest entry always stays.
 */
final class HistoryTrimmer {

    static final HistoryTrimmer Default = new HistoryTrimmer();

    private HistoryTrimmer() {
    }

    void trim(List<? extends TimedKeyboardRect<?>> history, long ms) {
        long bound = System.currentTimeMillis() - ms;

        while (history.size() > 1 && history.get(1).timestamp < bound) {
            history.remove(0);
        }
    }

    /**
     * Removes through {@link RectHistory#removeRectAt}, so a history that caches what it derives
     * from its rects learns of it.
     */
    void trim(RectHistory history, long ms) {
        long bound = System.currentTimeMillis() - ms;

        while (history.getRects().size() > 1 && history.getRects().get(1).timestamp < bound) {
            history.removeRectAt(0);
        }
    }
}
