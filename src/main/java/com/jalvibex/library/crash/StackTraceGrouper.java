/*
 * Turns a stack trace into FrameInfo entries. A frame repeated back to back becomes one entry with
 * a count, and a sequence repeated back to back is kept once, with each frame's count raised and a
 * shared group id. One pass records the input indices where each frame string was seen. When a
 * frame recurs, its earlier starts become candidates and the following frames are held back while
 * matchRepeat narrows them. The match either finds an adjacent copy, folded into the existing
 * entries, or fails, and the held-back frames are emitted as plain entries.
 */
package com.jalvibex.library.crash;

import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class StackTraceGrouper {
    // Collapses consecutive duplicate frames and repeated frame sequences into counted, grouped entries.
    public static void group(StackTraceElement[] inputTrace, ArrayList<CrashInfo.FrameInfo> outputTrace) {
        // Maps a frame string to the input indices of its occurrences; folding trims these so that
        // later matches start from the latest copy.
        HashMap<String, ArrayList<Integer>> occurrencesIndex = new HashMap<>();
        // Input start indices of earlier occurrences that still match the frames held back since
        // the repeat began.
        ArrayList<Integer> updatedNodes = new ArrayList<>();
        // Number of frames matched so far, which is also the offset from each candidate to the
        // frame it is compared with.
        int repeatIndex = 0;
        // Input index just before the recurring frame; a candidate whose copy reaches it is
        // directly adjacent.
        int lastRepeatingElement = 0;
        int groupId = 1;
        boolean absorbedIntoBlock;

        for (int i = 0; i < inputTrace.length; i++) {
            StackTraceElement inputElement = inputTrace[i];
            String currentElement = (inputElement == null ? null : inputElement.toString());        absorbedIntoBlock = false;

            if (!updatedNodes.isEmpty()) {
                int nodeToCopy = matchRepeat(updatedNodes, currentElement, repeatIndex, inputTrace);

                // All candidates failed: the held-back frames, equal to those after the last
                // candidate, are written out, and the current frame then takes the normal path
                // below.
                if (updatedNodes.size() == 0) {
                    for (int currentIndex = nodeToCopy; currentIndex < nodeToCopy + repeatIndex; currentIndex++) {
                        addFrame(inputTrace[currentIndex].toString(), outputTrace);
                    }
                } else {
                    boolean overlapping = false;
                    for (int node = 0; node < updatedNodes.size(); node++) {
                        int nodeValue = updatedNodes.get(node);

                        if (nodeValue + repeatIndex == lastRepeatingElement) {
                            // The earlier copy is the last repeatIndex + 1 output frames, less the
                            // adjacent duplicates in it, each counted into the frame before.
                            // For A B A B: 2 - (1 + 1) = 0.
                            int firstAddedOverlapping = outputTrace.size() - (repeatIndex + 1);
                            for (int copyIndex = nodeValue + 1; copyIndex <= lastRepeatingElement; copyIndex++) {
                                if (inputTrace[copyIndex].toString().equals(inputTrace[copyIndex - 1].toString())) {
                                    firstAddedOverlapping++;
                                }
                            }
                            overlapping = true;
                            boolean canGroup = true;

                            for (int index = outputTrace.size() - 1; index >= 0; index--) {
                                if (index < firstAddedOverlapping) {
                                    break;
                                }

                                CrashInfo.FrameInfo frameToCheck = outputTrace.get(index);

                                // The first frame of the copy keeps only its newest index, so the
                                // next repetition matches from this copy; the other frames lose
                                // their indices.
                                if (index == firstAddedOverlapping) {
                                    keepLastOccurrence(frameToCheck.trace, occurrencesIndex);
                                } else {
                                    clearOccurrences(frameToCheck.trace, occurrencesIndex);
                                }

                                frameToCheck.count++;

                                // A third or later repetition keeps the group id from the second
                                // pass, and groupId is not advanced. The count cannot tell, as a
                                // collapsed duplicate starts above 1.
                                if (frameToCheck.group > 0) {
                                    canGroup = false;
                                } else {
                                    frameToCheck.group = groupId;
                                }
                            }

                            if (canGroup) {
                                groupId++;
                            }

                            updatedNodes.clear();
                            absorbedIntoBlock = true;
                            break;
                        }
                    }

                    // At the end of input, an unfinished match is flushed as plain frames and the
                    // method returns before the final check below.
                    if (!overlapping && i == inputTrace.length - 1) {
                        for (int nodeToRestore = updatedNodes.get(0);
                             nodeToRestore < updatedNodes.get(0) + repeatIndex;
                             nodeToRestore++) {
                            addFrame(inputTrace[nodeToRestore].toString(), outputTrace);
                        }
                        addFrame(currentElement, outputTrace);
                        return;
                    }
                    repeatIndex++;
                }
            }

            ArrayList<Integer> indexList = occurrencesIndex.get(currentElement);

            if (indexList == null) {
                indexList = new ArrayList<>();
                occurrencesIndex.put(currentElement, indexList);
            }

            if (!absorbedIntoBlock && updatedNodes.isEmpty()) {
                if (indexList.isEmpty()) {
                    addFrame(currentElement, outputTrace);
                } else {
                    int lastIndex = indexList.get(indexList.size() - 1);
                    // Seen just before, so it is a direct duplicate counted into the previous
                    // entry: A A gives one entry A with count 2.
                    if (lastIndex == i - 1) {
                        outputTrace.get(outputTrace.size() - 1).count++;
                    } else {
                        // Seen earlier but not adjacent: every earlier occurrence becomes a
                        // candidate and the current frame is held back. For A B A, the candidates
                        // are [0] and lastRepeatingElement is 1.
                        updatedNodes.addAll(indexList);
                        repeatIndex = 1;
                        lastRepeatingElement = i - 1;
                    }
                }
            }

            // Folded frames are not recorded, so their string keeps only the indices left by the
            // folding.
            if (!absorbedIntoBlock) {
                indexList.add(i);
            }
        }

        // A repeat that starts at the last element has held it back, so it is added here.
        if (!updatedNodes.isEmpty()) {
            addFrame(inputTrace[inputTrace.length - 1].toString(), outputTrace);
        }
    }

    private static void addFrame(String trace, ArrayList<CrashInfo.FrameInfo> outputTrace) {
        CrashInfo.FrameInfo frameInfo = new CrashInfo.FrameInfo();
        frameInfo.trace = trace;
        frameInfo.count = 1;
        outputTrace.add(frameInfo);
    }

    /**
     * Drops candidates whose frame at offset repeatIndex differs from currentElement; when the
     * last one is dropped, its start index is returned, otherwise -1.
     */
    private static int matchRepeat(ArrayList<Integer> updatedNodes, String currentElement, int repeatIndex, StackTraceElement[] inputTrace) {
        int elementToCopy = -1;

        for (int i = 0; i < updatedNodes.size(); ) {
            String updateElement = inputTrace[updatedNodes.get(i) + repeatIndex].toString();

            if (ObjectUtils.equals(currentElement, updateElement)) {
                i++;
            } else {
                if (updatedNodes.size() == 1) {
                    elementToCopy = updatedNodes.get(0);
                }

                updatedNodes.remove(i);
            }
        }
        return elementToCopy;
    }

    private static void keepLastOccurrence(String trace, HashMap<String, ArrayList<Integer>> occurrencesIndex) {
        ArrayList<Integer> index = occurrencesIndex.get(trace);

        if (!CollectionUtils.isEmpty(index)) {
            Integer last = index.get(index.size() - 1);
            index.clear();
            index.add(last);
        }
    }

    private static void clearOccurrences(String trace, HashMap<String, ArrayList<Integer>> occurrencesIndex) {
        ArrayList<Integer> index = occurrencesIndex.get(trace);
        if (index != null) {
            index.clear();
        }
    }
}
