// Stand-in for the device's H.264 encoder and mp4 muxer, for the SDK's screen-recording tests under Robolectric.
package com.jalvibex.library.capture;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import dalvik.system.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part in video tests. Robolectric's codec passes bytes through but takes only
 * 512-byte buffers, and its muxer writes the samples' bytes with no container; a device has an
 * H.264 encoder and an mp4 muxer. {@link #install()} gives the codec input buffers for whole
 * frames (and keeps a frame's first kilobyte as its sample, as if compressed), and
 * {@link Mp4Muxer} (a shadow) writes what a muxer is given as an mp4 with
 * isoparser: a sample's duration runs to the next sample, the last one's to the end of stream,
 * and a fragment's first sample is its key frame.
 */
public final class VideoDevice {

    private VideoDevice() {
    }

    public static void install() {
        // The stand-in encoder keeps a frame's first kilobyte as its sample.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(8 << 20, 1024, (in, out) -> {
            in.limit(Math.min(in.limit(), in.position() + out.remaining()));
            out.put(in);
        }));
    }

    @Implements(MediaMuxer.class)
    public static class Mp4Muxer {
        private static final AtomicLong ids = new AtomicLong(1);
        private static final Map<Long, Mp4Muxer> open = new ConcurrentHashMap<>();
        /**
         * Samples written by all muxers.
         */
        public static final AtomicLong written = new AtomicLong();

        @RealObject
        private MediaMuxer muxer;
        private String path;
        private int width;
        private int height;
        private final List<byte[]> samples = new ArrayList<>();
        private final List<Long> times = new ArrayList<>();
        private Long endUs;

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            this.path = path;
            new FileOutputStream(path).close();
            long id = ids.getAndIncrement();
            open.put(id, this);
            ReflectionHelpers.setField(MediaMuxer.class, muxer, "mNativeObject", id);
            ReflectionHelpers.setField(MediaMuxer.class, muxer, "mState", 0);
            ReflectionHelpers.setField(MediaMuxer.class, muxer, "mLastTrackIndex", -1);
            ReflectionHelpers.setField(MediaMuxer.class, muxer, "mCloseGuard", CloseGuard.get());
        }

        @Implementation
        protected static int nativeAddTrack(long id, String[] keys, Object[] values) {
            Mp4Muxer self = open.get(id);
            List<String> names = Arrays.asList(keys);
            self.width = (Integer) values[names.indexOf(MediaFormat.KEY_WIDTH)];
            self.height = (Integer) values[names.indexOf(MediaFormat.KEY_HEIGHT)];
            return 0;
        }

        @Implementation
        protected static void nativeWriteSampleData(long id, int track, ByteBuffer data, int offset, int size, long ptsUs, int flags) {
            Mp4Muxer self = open.get(id);
            if (size == 0) {
                self.endUs = ptsUs;
                return;
            }
            byte[] bytes = new byte[size];
            ByteBuffer source = data.duplicate();
            source.position(offset);
            source.get(bytes);
            self.samples.add(bytes);
            written.incrementAndGet();
            self.times.add(ptsUs);
        }

        @Implementation
        protected static void nativeStop(long id) throws IOException {
            Mp4Muxer self = open.remove(id);
            Movie movie = new Movie();
            movie.addTrack(self.new Track());
            DefaultMp4Builder builder = new DefaultMp4Builder();
            // One chunk: the builder's default cuts chunks at 2 s and leaves shorter tracks none.
            builder.setFragmenter(track -> new long[]{1});
            BasicContainer container = (BasicContainer) builder.build(movie);
            try (FileOutputStream out = new FileOutputStream(self.path)) {
                container.writeContainer(out.getChannel());
            }
        }

        private class Track extends AbstractTrack {
            private final TrackMetaData metaData = new TrackMetaData();
            private final SampleDescriptionBox description = new SampleDescriptionBox();

            Track() {
                super("video");
                metaData.setTimescale(1000000);
                metaData.setWidth(width);
                metaData.setHeight(height);
                VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
                entry.setWidth(width);
                entry.setHeight(height);
                description.addBox(entry);
            }

            @Override
            public SampleDescriptionBox getSampleDescriptionBox() {
                return description;
            }

            @Override
            public long[] getSampleDurations() {
                long[] durations = new long[times.size()];
                for (int i = 0; i < durations.length; i++) {
                    long next = i + 1 < times.size() ? times.get(i + 1) : (endUs == null ? times.get(i) : endUs);
                    durations[i] = next - times.get(i);
                }
                return durations;
            }

            @Override
            public long[] getSyncSamples() {
                return new long[]{1};
            }

            @Override
            public TrackMetaData getTrackMetaData() {
                return metaData;
            }

            @Override
            public String getHandler() {
                return "vide";
            }

            @Override
            public List<Sample> getSamples() {
                List<Sample> result = new ArrayList<>();
                for (byte[] sample : samples) {
                    result.add(new SampleImpl(ByteBuffer.wrap(sample)));
                }
                return result;
            }

            @Override
            public void close() {
            }
        }
    }
}
