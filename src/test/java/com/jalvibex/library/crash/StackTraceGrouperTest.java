/*
 * Checks how StackTraceGrouper folds a stack trace into counted frames, and how CrashInfo
 * signatures depend on that folding. Each test builds a trace from a string, one frame per letter,
 * groups it, and prints the result back as letters with "x" counts and "g" group numbers, so
 * expected results read compactly. The signature test builds CrashInfo from exceptions whose
 * traces differ only in how often a frame repeats, or only in the exception class, and from one
 * exception wrapped in another.
 */
package com.jalvibex.library.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.jalvibex.library.data.CrashInfo;

import java.util.ArrayList;

import org.junit.Test;

public class StackTraceGrouperTest {

    /**
     * One frame a letter: "ABA" is A called from B called from A.
     */
    private static StackTraceElement[] frames(String letters) {
        // The letter is the frame's class, with method "run", no file and line -1 for every frame,
        // so two frames are equal just when their letters match.
        StackTraceElement[] trace = new StackTraceElement[letters.length()];
        for (int i = 0; i < trace.length; i++) {
            trace[i] = new StackTraceElement(String.valueOf(letters.charAt(i)), "run", null, -1);
        }
        return trace;
    }

    /**
     * The grouped frames as letters, each with its count and group when above 1 and 0.
     */
    private static String grouped(String letters) {
        ArrayList<CrashInfo.FrameInfo> out = new ArrayList<>();
        StackTraceGrouper.group(frames(letters), out);
        StringBuilder text = new StringBuilder();
        for (CrashInfo.FrameInfo frame : out) {
            // The frame's letter is read from the first character of its trace text.
            text.append(' ').append(frame.trace.charAt(0));
            // A count of 1 and group 0 print nothing, so "ABAB", one block of two frames repeated
            // twice, reads "Ax2g1 Bx2g1": each frame of the block carries the block's repeat count
            // and the same group number.
            text.append(frame.count > 1 ? "x" + frame.count : "").append(frame.group > 0 ? "g" + frame.group : "");
        }
        // Drops the space in front of the first frame.
        return text.toString().trim();
    }

    @Test
    public void repeatedFramesAndBlocksAreCounted() {
        // Three adjacent A frames collapse into one frame counted 3, and B stays single.
        assertEquals("Ax3 B", grouped("AAAB"));
        assertEquals("Ax2g1 Bx2g1", grouped("ABAB"));
        // C and D lie outside the block and keep count 1 and group 0, while AB repeated three
        // times becomes two frames sharing group 1.
        assertEquals("C Ax3g1 Bx3g1 D", grouped("CABABABD"));
        // AB recurs only after C comes between, so it is not a repetition and every frame stays as
        // it is.
        assertEquals("A B C A B", grouped("ABCAB"));
        // A block holding an adjacent duplicate leaves the frame before it alone.
        assertEquals("C Ax3g1 Bx2g1", grouped("CAABAAB"));
    }

    @Test
    public void lastFrameIsKeptWhenItRepeatsAnEarlierOne() {
        assertEquals("A B A", grouped("ABA"));
        assertEquals("A B C B A", grouped("ABCBA"));
        // AB repeats twice, and the final A, though it starts a third round, stays a frame of its
        // own.
        assertEquals("Ax2g1 Bx2g1 A", grouped("ABABA"));
    }

    @Test
    public void signaturesFollowTheGroupedFramesOfEachException() {
        // Shallow and deep differ only in how often R repeats, and other has shallow's frames
        // under a different exception class.
        Throwable shallow = new IllegalStateException("depth 3");
        shallow.setStackTrace(frames("RRRM"));
        Throwable deep = new IllegalStateException("depth 5");
        deep.setStackTrace(frames("RRRRRM"));
        Throwable other = new IllegalArgumentException("depth 3");
        other.setStackTrace(frames("RRRM"));

        Thread thread = Thread.currentThread();
        // Three and five repeats of R give equal signatures, so the repeat count does not change
        // the signature.
        assertEquals(new CrashInfo(thread, shallow, false).signatures, new CrashInfo(thread, deep, false).signatures);
        // The same frames under another exception class give a different signature.
        assertNotEquals(new CrashInfo(thread, shallow, false).signatures, new CrashInfo(thread, other, false).signatures);

        // Wrapping gives one signature per exception in the cause chain, the outer one first; the
        // cause's signature, at index 1, equals the one the bare exception has on its own.
        CrashInfo wrapped = new CrashInfo(thread, new RuntimeException(shallow), false);
        assertEquals(2, wrapped.signatures.size());
        assertEquals(new CrashInfo(thread, shallow, false).signatures.get(0), wrapped.signatures.get(1));
    }
}
