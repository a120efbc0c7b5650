/*
 * Tests the SDK's screen recording while the host app runs its real screens. The tests poll with
 * waitFor until capture has drawn frames, reach into the frame capturer through reflection, and
 * read the fragment list and timings back through FragmentStore and PersistentCompositeVideoInfo.
 * Two tests write fragments directly with MediaCodecEncoder and join them with FragmentMerger, and
 * a third computes a time range from fragment info alone. Private helpers encode uniform
 * fragments, read an MP4 track's length, find open file descriptors, scan drawn text and test a
 * pixel against the mask colour.
 */
package com.jalvibex.library.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.RecordingConfig;
import com.jalvibex.library.capture.model.FrameInfo;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.MediaCodecEncoder;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.video.FragmentMerger;
import com.test.user.AppHost;
import com.test.user.R;
import com.test.user.activities.LoginActivity;
import com.test.user.activities.MainActivity;
import com.test.user.activities.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen recording that the app's SDK runs (video mode V1), on a device whose encoder and
 * muxer {@link VideoDevice} stands in for.
 */
@Config(shadows = VideoDevice.Mp4Muxer.class)
public class ScreenRecordingTest extends AppHost {
    @Before
    public void device() {
        // Runs before every test so each one starts with the device's encoder and muxer.
        VideoDevice.install();
    }

    @Test
    public void homeScreenIsDrawnIntoFramesThatReachTheEncoder() {
        logIn();
        placeDevice(LONDON);
        launch(SplashActivity.class);
        // Logging in and placing the device first lets the splash screen lead to the main screen,
        // which must show "Normal" before frames are checked.
        waitFor("the home screen", () -> front() instanceof MainActivity && shows("Normal"));

        // The capturer draws each frame into this private canvas, so its shadow records the text
        // that went into frames.
        Canvas canvas = ReflectionHelpers.getField(JalvibexCore.getInstance().getFrameCapturer(), "canvas");
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Only text drawn after this count counts, so an earlier frame cannot satisfy the wait.
        int textsBefore = drawn.getTextHistoryCount();
        waitFor("a frame of the home screen", () -> drewText(drawn, textsBefore, "Ride now"));
        long samples = VideoDevice.Mp4Muxer.written.get();
        // Two more samples past the count taken now show that frames also reach the muxer, not
        // only the canvas.
        waitFor("frames written", () -> VideoDevice.Mp4Muxer.written.get() >= samples + 2);

        Bitmap frame = ScreenCapture.getInstance().getLastFrame();
        View screen = front().getWindow().getDecorView();
        assertEquals(screen.getWidth(), frame.getWidth());
        // The last captured frame must match the decor view's size, pixel for pixel.
        assertEquals(screen.getHeight(), frame.getHeight());
    }

    @Test
    public void passwordFieldIsMaskedInTheLastFrame() {
        launch(LoginActivity.class);
        View password = front().findViewById(R.id.password_edt);
        int[] at = new int[2];
        // The field's screen position locates the points sampled in the frames.
        password.getLocationOnScreen(at);
        // A last frame taken before typing does not stand for the frames after it.
        waitFor("a frame before typing", () -> ScreenCapture.getInstance().getLastFrame() != null);
        // 5 px inside the field's top-left corner is sampled, away from its edge.
        assertFalse(masked(ScreenCapture.getInstance().getLastFrame(), at[0] + 5, at[1] + 5));
        type(R.id.password_edt, "secret123");
        password.requestFocus();

        waitFor("a frame with the field masked", () -> {
            Bitmap frame = ScreenCapture.getInstance().getLastFrame();
            return frame != null && masked(frame, at[0] + 5, at[1] + 5);
        });
        Bitmap frame = ScreenCapture.getInstance().getLastFrame();
        // The opposite inner corner is masked too, so the mask covers the whole field.
        assertTrue(masked(frame, at[0] + password.getWidth() - 5, at[1] + password.getHeight() - 5));
        // 5 px below the field is outside it and must stay unmasked.
        assertFalse(masked(frame, at[0] + 5, at[1] + password.getHeight() + 5));
    }

    @Test
    public void fragmentsAreWrittenAndListedWithTheirDurations() throws Exception {
        launch(LoginActivity.class);
        FragmentStore store = JalvibexCore.getInstance().getFragmentStore();
        int generation = JalvibexCore.getInstance().getRecordingConfig().getGeneration();
        // The recorder times fragments by the wall clock and schedules by the looper's, which
        // therefore runs at the wall clock's pace here.
        long end = System.currentTimeMillis() + 10000;
        // Each pass advances the looper by the wall time that has passed, until two fragments
        // exist or 10 s have gone by.
        for (long last = System.currentTimeMillis(); store.getFragmentPaths(generation, null).length < 2 && last < end; ) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }

        String[] fragments = store.getFragmentPaths(generation, null);
        CompositeVideoInfo info = new PersistentCompositeVideoInfo(store.getVideoInfoPath(generation));
        VideoInfoItem first = info.get(fragments[0]);
        VideoInfoItem second = info.get(fragments[1]);
        assertTrue(first.HasVideo);
        // The first fragment is expected to close after about 3 s, with up to 400 ms of slack for
        // scheduling.
        assertTrue(first.DurationMs >= 3000 && first.DurationMs <= 3400);
        // The second fragment begins exactly where the first ends, with no gap between them.
        assertEquals(first.getEndTimestamp(), second.TimestampMs);
        // The recorded duration must agree within 1 ms with the length of the track in the file.
        assertEquals(first.DurationMs, durationMs(fragments[0]), 1);
    }

    @Test
    public void stoppingClosesTheLastFragment() throws Exception {
        long samples = VideoDevice.Mp4Muxer.written.get();
        launch(LoginActivity.class);
        waitFor("frames written", () -> VideoDevice.Mp4Muxer.written.get() >= samples + 3);

        // The false argument is passed through unchanged; after the call, the last fragment's info
        // must carry its final duration.
        ScreenCapture.getInstance().stop(false);

        FragmentStore store = JalvibexCore.getInstance().getFragmentStore();
        int generation = JalvibexCore.getInstance().getRecordingConfig().getGeneration();
        String[] fragments = store.getFragmentPaths(generation, null);
        String last = fragments[fragments.length - 1];
        VideoInfoItem item = new PersistentCompositeVideoInfo(store.getVideoInfoPath(generation)).get(last);
        assertNotNull(item.DurationMs);
        // A duration matching the file shows the fragment was finished and its info updated on
        // stop.
        assertEquals(item.DurationMs, durationMs(last), 1);
        assertFalse(ScreenCapture.getInstance().isRunning());
    }

    @Test
    public void framesOfANewSizeAreHandedOnWithTheirRowLength() throws Exception {
        launch(LoginActivity.class);
        List<FrameInfo> rows = new ArrayList<>();
        // The frame callback only records each FrameInfo, so the test sees what the processor
        // hands on.
        FrameProcessor processor = new FrameProcessor((buffer, frameInfo, state, timestamp, isDummy) -> rows.add(frameInfo),
                new Handler(Looper.getMainLooper()), ScreenCapture.getInstance());
        // Allocated for the larger frame: 8 × 16 × 3 = 384 bytes, of which the 4 × 8 frame reads
        // the first 96.
        long pixels = nativeFrame(8, 16);

        processor.onFrame(pixels, 4, 8, System.currentTimeMillis());
        // Each frame is handed on through the main-looper handler, so the looper is idled before
        // the next frame.
        shadowOf(Looper.getMainLooper()).idle();
        processor.onFrame(pixels, 8, 16, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();

        // Rows of the 16 x 16 square that the larger frame is turned into.
        assertEquals(16 * 4, rows.get(rows.size() - 1).getRowStride());
    }

    @Test
    public void aDialogReplacedByAnotherIsWatchedForScrollsInVideoModeV3() {
        launch(LoginActivity.class);
        JalvibexCore core = JalvibexCore.getInstance();
        ScreenCapture.getInstance().stop(false);
        // Capture restarts in mode V3 with the current generation's info file.
        ScreenCapture.getInstance().start(front(), new PersistentCompositeVideoInfo(core.getFragmentStore().getVideoInfoPath(core.getRecordingConfig().getGeneration())), false, InternalVideoMode.V3);
        // The capturer's own scroll listener is what must be registered on each dialog window.
        Object scrollListener = ReflectionHelpers.getField(core.getFrameCapturer(), "scrollListener");
        Dialog first = new AlertDialog.Builder(front()).setMessage("Cancel the ride?").show();
        waitFor("the first dialog watched", () -> watches(first.getWindow().getDecorView(), scrollListener));

        first.dismiss();
        Dialog second = new AlertDialog.Builder(front()).setMessage("Call the driver?").show();

        // After the first dialog is dismissed, the new dialog's window must gain the same
        // listener.
        waitFor("the second dialog watched", () -> watches(second.getWindow().getDecorView(), scrollListener));
    }

    @Test
    public void twoFragmentsWithAGapMergeIntoOneVideoOfTheRequiredLength() throws Exception {
        JalvibexCore core = JalvibexCore.getInstance();
        RecordingConfig config = core.getRecordingConfig();
        FragmentStore store = core.getFragmentStore();
        // Fragments are dated a minute back so their whole span lies in the past.
        long start = System.currentTimeMillis() - 60000;
        String first = store.createFragmentPath(start, config.getGeneration(), true);
        String second = store.createFragmentPath(start + 3000, config.getGeneration(), true);
        PersistentCompositeVideoInfo info = new PersistentCompositeVideoInfo(store.getVideoInfoPath(config.getGeneration()));
        // Pixel stride 4 matches the four-byte pixels that encode() writes.
        info.setPixelStride(4);
        // Two seconds of frames each, a second apart.
        for (String path : new String[]{first, second}) {
            long from = FragmentStore.getFragmentTimestamp(path);
            encode(config, path, from, 2000);
            // Each info item is marked as having video and given the duration actually encoded.
            VideoInfoItem item = new VideoInfoItem(from, true, config.getOrientationMode(), core.getDiskMemoryLevel());
            item.DurationMs = 2000L;
            info.put(path, item);
        }

        String video = new File(config.getOutputDirectory(), "video.mp4").getPath();
        FragmentMerger.RecordingSegment segment = new FragmentMerger().merge(new String[]{first, second}, video, 5000, info, false);

        assertTrue(segment.complete);
        // The fragments cover start to start+2000 and start+3000 to start+5000; the merge is
        // expected to span the 1 s gap too, giving 5000 ms from start to start+5000.
        assertEquals(5000, durationMs(video), 1);
        assertEquals(start, segment.startTimestamp);
        assertEquals(start + 5000, segment.endTimestamp);
    }

    @Test
    public void aFragmentLeftOutOfTheMergeIsClosed() throws Exception {
        JalvibexCore core = JalvibexCore.getInstance();
        RecordingConfig config = core.getRecordingConfig();
        FragmentStore store = core.getFragmentStore();
        long start = System.currentTimeMillis() - 60000;
        PersistentCompositeVideoInfo info = new PersistentCompositeVideoInfo(store.getVideoInfoPath(config.getGeneration()));
        info.setPixelStride(4);
        String[] fragments = new String[3];
        // Three fragments of two seconds each, one after another; three seconds need the newer two.
        for (int i = 0; i < fragments.length; i++) {
            // Fragments begin at start, start+2000 and start+4000, each 2000 ms long.
            fragments[i] = store.createFragmentPath(start + i * 2000, config.getGeneration(), true);
            encode(config, fragments[i], start + i * 2000, 2000);
            VideoInfoItem item = new VideoInfoItem(start + i * 2000, true, config.getOrientationMode(), core.getDiskMemoryLevel());
            item.DurationMs = 2000L;
            info.put(fragments[i], item);
        }

        String video = new File(config.getOutputDirectory(), "video.mp4").getPath();
        new FragmentMerger().merge(fragments, video, 3000, info, false);

        // The oldest fragment lies outside the 3000 ms taken, and its file must not stay open
        // afterwards.
        assertFalse(isOpen(fragments[0]));
    }

    @Test
    public void withoutVideoTheTimeRangeComesFromTheFragmentsInfo() {
        PersistentCompositeVideoInfo info = new PersistentCompositeVideoInfo(new File(app.getFilesDir(), "info.json").getPath());
        long start = 1000000;
        for (long at : new long[]{start, start + 3000}) {
            // Items without video, orientation or memory level leave only the timestamps and
            // durations to work with.
            VideoInfoItem item = new VideoInfoItem(at, false, null, null);
            item.DurationMs = 2000L;
            info.put(at + ".mp4", item);
        }

        // 3 s of recording are wanted: the newer fragment and a second of the older one, the gap
        // between them not counted.
        FragmentMerger.RecordingSegment segment = new FragmentMerger().formRecording(new String[]{start + ".mp4", (start + 3000) + ".mp4"}, 3000, info);

        assertFalse(segment.complete);
        assertEquals(start + 1000, segment.startTimestamp);
        // The older fragment runs start to start+2000 and the newer start+3000 to start+5000. The
        // newer gives 2 s, and the last 1 s of the older gives start+1000 to start+2000, so the
        // range starts at start+1000. It is reported incomplete.
        assertEquals(start + 5000, segment.endTimestamp);
    }

    private static void encode(RecordingConfig config, String path, long fromMs, long durationMs) throws Exception {
        // Frames are square, using the configured video width for both sides.
        int side = config.getVideoSize().getWidth();
        MediaCodecEncoder encoder = new MediaCodecEncoder();
        // The arguments describe side × side frames of 4 bytes a pixel: rows of side × 4 bytes and
        // frames of side × side × 4 bytes.
        assertTrue(encoder.init(config, side * 4, side * side * 4, 4));
        encoder.setOutputPath(path);
        ByteBuffer frame = ByteBuffer.allocateDirect(side * side * 4);
        // One frame every 100 ms, with times in microseconds; for 2000 ms that is 20 frames, from
        // fromMs to fromMs+1900.
        for (long at = fromMs; at < fromMs + durationMs; at += 100) {
            encoder.encodeFrame(frame, at * 1000);
        }
        // Finishing at fromMs+durationMs makes the track last the whole span, not only up to the
        // last frame's start.
        encoder.finish((fromMs + durationMs) * 1000);
    }

    /**
     * A frame of 3-byte pixels in native memory, as a host pushes it.
     */
    private static long nativeFrame(int width, int height) throws Exception {
        // Unsafe is reached through its private static field, because the frame must live at a raw
        // native address.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
        long address = unsafe.allocateMemory(width * height * 3L);
        // Zeroed so the frame has known contents.
        unsafe.setMemory(address, width * height * 3L, (byte) 0);
        return address;
    }

    /**
     * Whether the listener is among the scroll listeners of the view's window.
     */
    private static boolean watches(View view, Object scrollListener) {
        // ViewTreeObserver keeps scroll listeners in a private container, which stays null until
        // one is added.
        Object listeners = ReflectionHelpers.getField(view.getViewTreeObserver(), "mOnScrollChangedListeners");
        return listeners != null && ReflectionHelpers.<List<?>>getField(listeners, "mData").contains(scrollListener);
    }

    /**
     * Whether the process holds the file open.
     */
    private static boolean isOpen(String path) throws Exception {
        // The canonical path is compared because descriptor links point at resolved paths.
        Path file = new File(path).getCanonicalFile().toPath();
        // Each entry under /proc/self/fd is a symbolic link to what that descriptor has open, so
        // this works only on Linux.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    if (file.equals(Files.readSymbolicLink(descriptor))) {
                        return true;
                    }
                } catch (IOException e) {
                    // closed since the listing
                }
            }
        }
        return false;
    }

    private static long durationMs(String path) throws Exception {
        Track track = MovieCreator.build(path).getTracks().get(0);
        // Track length is in timescale units; for example, 180000 units at a timescale of 90000
        // round to 2000 ms.
        return Math.round(track.getDuration() * 1000.0 / track.getTrackMetaData().getTimescale());
    }

    private static boolean drewText(ShadowLegacyCanvas canvas, int from, String text) {
        // Searches only the text events recorded from index from onward.
        for (int i = from; i < canvas.getTextHistoryCount(); i++) {
            if (text.equals(canvas.getDrawnTextEvent(i).text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the frame's pixel is the mask: black, opaque.
     */
    private static boolean masked(Bitmap frame, int x, int y) {
        Bitmap mask = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The mask colour is built as a 1 × 1 bitmap so the comparison uses the same pixel
        // encoding as the frame.
        mask.copyPixelsFromBuffer(ByteBuffer.wrap(new byte[]{0, 0, 0, (byte) 0xFF}));
        return frame.getPixel(x, y) == mask.getPixel(0, 0);
    }
}
