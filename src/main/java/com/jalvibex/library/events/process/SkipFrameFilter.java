/*
 * Drops touch events that fall into periods when frames were skipped. The constructor normalises
 * the frame list in place: same-type runs are collapsed first, then zero-length Start/End pairs
 * are removed. filter walks the cleaned list and treats a leading End, a trailing Start and each
 * Start followed by its next frame as skipped spans. Each span is shrunk by a 50-unit margin on
 * each open side before an event is tested against it.
 */
package com.jalvibex.library.events.process;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.util.CollectionUtils;

import java.util.List;

public class SkipFrameFilter implements EventFilter<TouchEvent> {
    private List<SkipFrameEvent> mSkipFrames;

    public SkipFrameFilter(List<SkipFrameEvent> skipFrames) {
        mSkipFrames = skipFrames;
        // The caller's list is changed in place. Collapsing must run before merging, so that
        // merging sees one Start or End per run.
        if (mSkipFrames != null) {
            removeRedundantFrames();
            mergeAdjacentFrames();
        }
    }

    // Drops touch events that fall into a skipped-frame interval.
    @Override
    public TouchEvent filter(TouchEvent event) {
        if (CollectionUtils.isEmpty(mSkipFrames) || event == null) {
            return event;
        }

        for (int i = 0; i < mSkipFrames.size(); i++) {
            SkipFrameEvent frame = mSkipFrames.get(i);
            // A leading End means skipping had already begun before the first recorded frame. With
            // End at 1000, an event at 940 is dropped and an event at 960 is kept.
            if (i == 0 && frame.type == SkipFrameEvent.Type.End && event.timestamp < frame.timestamp - 50) {
                event = null;
                break;
            }

            // A trailing Start means skipping never ended. With Start at 1000, an event at 1051 is
            // dropped and an event at 1050 is kept.
            if (i == (mSkipFrames.size() - 1) && frame.type == SkipFrameEvent.Type.Start && event.timestamp > frame.timestamp + 50) {
                event = null;
                break;
            }

            if (i + 1 < mSkipFrames.size() && frame.type == SkipFrameEvent.Type.Start) {
                SkipFrameEvent frame2 = mSkipFrames.get(i + 1);
                // Both bounds are strict. With Start 1000 and next frame 2000, events from 1051 to
                // 1949 are dropped.
                if (event.timestamp > frame.timestamp + 50 && event.timestamp < frame2.timestamp - 50) {
                    event = null;
                    break;
                }

                // Together with the loop's own increment, this steps over the frame paired with
                // this Start, so the next check begins at the frame after it.
                ++i;
            }
        }

        return event;
    }

    @Override
    public boolean isFull() {
        return false;
    }

    // Collapses runs of frames with the same type, keeping the first Start and the last End of each run.
    private void removeRedundantFrames() {
        // A run of Starts keeps its first element by removing from the run's end backwards. A run
        // of Ends keeps its last element by removing repeatedly at the run's start. Every removal
        // decrements i so the index keeps pointing at the current frame. Example: Start10,
        // Start20, End30, End40 becomes Start10, End40.
        SkipFrameEvent.Type prevType = null;
        int runStartIndex = 0;
        for (int i = 0; i < mSkipFrames.size(); ++i) {
            SkipFrameEvent frame = mSkipFrames.get(i);

            int diff = 0;
            int maxIndexToScan = 0;
            if (frame.type != prevType && prevType != null) {
                diff = i - runStartIndex - 1;
                maxIndexToScan = i - 1;
            } else if (i == mSkipFrames.size() - 1) {
                diff = i - runStartIndex;
                maxIndexToScan = i;
            }

            for (int j = 0; j < diff; ++j) {
                if(prevType == SkipFrameEvent.Type.Start) {
                    mSkipFrames.remove(maxIndexToScan--);
                } else {
                    mSkipFrames.remove(runStartIndex);
                }
                --i;
            }

            if (frame.type != prevType) {
                prevType = frame.type;
                runStartIndex = i;
            }
        }
    }

    // Removes Start/End pairs with equal timestamps.
    private void mergeAdjacentFrames() {
        for (int i = 0; i < mSkipFrames.size(); ++i) {
            SkipFrameEvent frame1 = mSkipFrames.get(i);
            if (frame1.type == SkipFrameEvent.Type.Start && i + 1 < mSkipFrames.size()) {
                SkipFrameEvent frame2 = mSkipFrames.get(i + 1);
                if (frame2.type == SkipFrameEvent.Type.End) {
                    if (mSkipFrames.get(i).timestamp == mSkipFrames.get(i + 1).timestamp) {
                        // The second remove at the same index takes the End, which has shifted
                        // down into place.
                        mSkipFrames.remove(i);
                        mSkipFrames.remove(i);
                        // stay on the same index after removal
                        --i;
                        continue;
                    } else {
                        // Steps past the End of a pair with a real span so it is not re-examined
                        // as a pair start.
                        ++i;
                    }
                }
            }
        }
    }
}
