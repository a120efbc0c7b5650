package com.jalvibex.library.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.googlecode.mp4parsercopy.authoring.Track;
import com.googlecode.mp4parsercopy.authoring.container.mp4.MovieCreator;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.RecordingConfig;
import com.jalvibex.library.data.CompositeVideoInfo;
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
import java.nio.ByteBuffer;
import java.time.Duration;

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
        VideoDevice.install();
    }

    @Test
    public void homeScreenIsDrawnIntoFramesThatReachTheEncoder() {
        logIn();
        placeDevice(LONDON);
        launch(SplashActivity.class);
        waitFor("the home screen", () -> front() instanceof MainActivity && shows("Normal"));

        Canvas canvas = ReflectionHelpers.getField(JalvibexCore.getInstance().getFrameCapturer(), "canvas");
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        int textsBefore = drawn.getTextHistoryCount();
        waitFor("a frame of the home screen", () -> drewText(drawn, textsBefore, "Ride now"));
        long samples = VideoDevice.Mp4Muxer.written.get();
        waitFor("frames written", () -> VideoDevice.Mp4Muxer.written.get() >= samples + 2);

        Bitmap frame = ScreenCapture.getInstance().getLastFrame2();
        View screen = front().getWindow().getDecorView();
        assertEquals(screen.getWidth(), frame.getWidth());
        assertEquals(screen.getHeight(), frame.getHeight());
    }

    @Test
    public void passwordFieldIsMaskedInTheLastFrame() {
        launch(LoginActivity.class);
        View password = front().findViewById(R.id.password_edt);
        type(R.id.password_edt, "secret123");
        password.requestFocus();
        int[] at = new int[2];
        password.getLocationOnScreen(at);

        waitFor("a frame with the field masked", () -> {
            Bitmap frame = ScreenCapture.getInstance().getLastFrame2();
            return frame != null && masked(frame, at[0] + 5, at[1] + 5);
        });
        Bitmap frame = ScreenCapture.getInstance().getLastFrame2();
        assertTrue(masked(frame, at[0] + password.getWidth() - 5, at[1] + password.getHeight() - 5));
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
        assertTrue(first.DurationMs >= 3000 && first.DurationMs <= 3400);
        assertEquals(first.getEndTimestamp(), second.TimestampMs);
        assertEquals(first.DurationMs, durationMs(fragments[0]), 1);
    }

    @Test
    public void stoppingClosesTheLastFragment() throws Exception {
        long samples = VideoDevice.Mp4Muxer.written.get();
        launch(LoginActivity.class);
        waitFor("frames written", () -> VideoDevice.Mp4Muxer.written.get() >= samples + 3);

        ScreenCapture.getInstance().stop(false);

        FragmentStore store = JalvibexCore.getInstance().getFragmentStore();
        int generation = JalvibexCore.getInstance().getRecordingConfig().getGeneration();
        String[] fragments = store.getFragmentPaths(generation, null);
        String last = fragments[fragments.length - 1];
        VideoInfoItem item = new PersistentCompositeVideoInfo(store.getVideoInfoPath(generation)).get(last);
        assertNotNull(item.DurationMs);
        assertEquals(item.DurationMs, durationMs(last), 1);
        assertFalse(ScreenCapture.getInstance().isRunning());
    }

    @Test
    public void twoFragmentsWithAGapMergeIntoOneVideoOfTheRequiredLength() throws Exception {
        JalvibexCore core = JalvibexCore.getInstance();
        RecordingConfig config = core.getRecordingConfig();
        FragmentStore store = core.getFragmentStore();
        long start = System.currentTimeMillis() - 60000;
        String first = store.createFragmentPath(start, config.getGeneration(), true);
        String second = store.createFragmentPath(start + 3000, config.getGeneration(), true);
        PersistentCompositeVideoInfo info = new PersistentCompositeVideoInfo(store.getVideoInfoPath(config.getGeneration()));
        info.setPixelStride(4);
        // Two seconds of frames each, a second apart.
        for (String path : new String[]{first, second}) {
            long from = FragmentStore.getFragmentTimestamp(path);
            encode(config, path, from, 2000);
            VideoInfoItem item = new VideoInfoItem(from, true, config.getOrientationMode(), core.getDiskMemoryLevel());
            item.DurationMs = 2000L;
            info.put(path, item);
        }

        String video = new File(config.getOutputDirectory(), "video.mp4").getPath();
        FragmentMerger.RecordingSegment segment = new FragmentMerger().merge(new String[]{first, second}, video, 5000, info, false);

        assertTrue(segment.complete);
        assertEquals(5000, durationMs(video), 1);
        assertEquals(start, segment.startTimestamp);
        assertEquals(start + 5000, segment.endTimestamp);
    }

    @Test
    public void withoutVideoTheTimeRangeComesFromTheFragmentsInfo() {
        PersistentCompositeVideoInfo info = new PersistentCompositeVideoInfo(new File(app.getFilesDir(), "info.json").getPath());
        long start = 1000000;
        for (long at : new long[]{start, start + 3000}) {
            VideoInfoItem item = new VideoInfoItem(at, false, null, null);
            item.DurationMs = 2000L;
            info.put(at + ".mp4", item);
        }

        // 3 s of recording are wanted: the newer fragment and a second of the older one, the gap
        // between them not counted.
        FragmentMerger.RecordingSegment segment = new FragmentMerger().formRecording(new String[]{start + ".mp4", (start + 3000) + ".mp4"}, 3000, info);

        assertFalse(segment.complete);
        assertEquals(start + 1000, segment.startTimestamp);
        assertEquals(start + 5000, segment.endTimestamp);
    }

    private static void encode(RecordingConfig config, String path, long fromMs, long durationMs) throws Exception {
        int side = config.getVideoSize().getWidth();
        MediaCodecEncoder encoder = new MediaCodecEncoder();
        assertTrue(encoder.init(config, side * 4, side * side * 4, 4));
        encoder.setOutputPath(path);
        ByteBuffer frame = ByteBuffer.allocateDirect(side * side * 4);
        for (long at = fromMs; at < fromMs + durationMs; at += 100) {
            encoder.encodeFrame(frame, at * 1000);
        }
        encoder.finish((fromMs + durationMs) * 1000);
    }

    private static long durationMs(String path) throws Exception {
        Track track = MovieCreator.build(path).getTracks().get(0);
        return Math.round(track.getDuration() * 1000.0 / track.getTrackMetaData().getTimescale());
    }

    private static boolean drewText(ShadowLegacyCanvas canvas, int from, String text) {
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
        mask.copyPixelsFromBuffer(ByteBuffer.wrap(new byte[]{0, 0, 0, (byte) 0xFF}));
        return frame.getPixel(x, y) == mask.getPixel(0, 0);
    }
}
