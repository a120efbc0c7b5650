package com.jalvibex.library.encode.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.jalvibex.library.RecordingConfig;
import com.jalvibex.library.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Encodes the recorder's frames (RGBA, or RGB 565, in rows of a stride) to H.264 with the
 * platform's MediaCodec, and writes them with MediaMuxer as mp4 fragments of the video size.
 * Each fragment has an encoder of its own, so it starts with a key frame and plays alone.
 * Timestamps are in µs; a fragment's samples are timed from its first frame, and its end goes to
 * the encoder as the time of the end of stream, which the muxer takes as the end of the last
 * frame.
 */
public class MediaCodecEncoder {
    private static final String TAG = MediaCodecEncoder.class.getSimpleName();
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final long TIMEOUT_US = 10000;
    private static final int MAX_EMPTY_POLLS = 100;

    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    private RecordingConfig config;
    private int width;
    private int height;
    private int rowStride;
    private int pixelStride;
    private byte[] yuv;
    private ByteBuffer lastBuffer;
    private boolean hasLastFrame;

    private MediaCodec codec;
    private MediaMuxer muxer;
    private int track = -1;
    private String outputPath;
    private long fragmentStartUs = -1;
    private long lastPtsUs = -1;

    /**
     * Takes the frames' layout and checks that the device has an encoder for frames of the video
     * size; false when it has none.
     */
    public boolean init(RecordingConfig config, int rowStride, int frameBufferSize, int pixelStride) {
        this.config = config;
        this.width = config.getVideoSize().getWidth();
        this.height = config.getVideoSize().getHeight();
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
        this.yuv = new byte[width * height * 3 / 2];
        this.lastBuffer = ByteBuffer.allocateDirect(frameBufferSize);

        codec = createCodec();
        return codec != null;
    }

    /**
     * Starts a fragment written to the path. The fragment before must have been ended.
     */
    public void setOutputPath(String path) throws IOException {
        if (codec == null) {
            codec = createCodec();

            if (codec == null) {
                throw new IOException("No video encoder for " + path);
            }
        }

        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        outputPath = path;
        track = -1;
        fragmentStartUs = -1;
    }

    /**
     * The fragment being written, or the last one until another starts.
     */
    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Encodes the frame into the current fragment. A frame not later than the one before is
     * dropped. The frame is kept as the last frame, which a new fragment can start with.
     */
    @SuppressWarnings("deprecation")
    public void encodeFrame(ByteBuffer frame, long ptsUs) {
        if (frame == null || lastBuffer == null || ptsUs <= lastPtsUs) {
            return;
        }

        if (frame != lastBuffer) {
            ByteBuffer source = frame.duplicate();
            source.clear();
            source.limit(Math.min(source.capacity(), lastBuffer.capacity()));
            lastBuffer.clear();
            lastBuffer.put(source);
        }

        hasLastFrame = true;

        if (codec == null || muxer == null) {
            return;
        }

        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            Logger.warn(TAG, "The encoder is busy; frame at " + ptsUs + " us dropped");
            drain(false);
            return;
        }

        if (fragmentStartUs < 0) {
            fragmentStartUs = ptsUs;
        }

        toYuv(lastBuffer);
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        input.put(yuv);
        codec.queueInputBuffer(index, 0, yuv.length, ptsUs - fragmentStartUs, 0);
        lastPtsUs = ptsUs;
        drain(false);
    }

    public ByteBuffer getLastBuffer() {
        return lastBuffer;
    }

    public boolean hasLastFrame() {
        return hasLastFrame;
    }

    /**
     * Ends the current fragment at the time, given from the start of the recording, and returns
     * that time in µs since the epoch, when the next fragment starts.
     */
    public long nextFragmentTimestamp(long muxerTimeUs) {
        long endUs = config.getStartTime(TimeUnit.MICROSECONDS) + muxerTimeUs;
        finish(endUs);
        return endUs;
    }

    /**
     * Ends the last fragment at the time, given from the start of the recording, and returns
     * that time in µs since the epoch.
     */
    public long stop(long relativeUs) {
        return nextFragmentTimestamp(relativeUs);
    }

    /**
     * Ends the current fragment at the time, on the scale of its frames' timestamps, and releases
     * its encoder.
     */
    public void finish(long endUs) {
        if (codec == null) {
            return;
        }

        try {
            if (muxer != null && fragmentStartUs >= 0) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    codec.queueInputBuffer(index, 0, 0, Math.max(endUs, lastPtsUs) - fragmentStartUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drain(true);
                }

                if (track >= 0) {
                    muxer.stop();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to end the fragment " + outputPath, e);
        } finally {
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }

            try {
                codec.stop();
            } catch (IllegalStateException e) {
                Logger.error(TAG, "The encoder failed to stop", e);
            }

            codec.release();
            codec = null;
        }
    }

    @SuppressWarnings("deprecation")
    private MediaCodec createCodec() {
        MediaCodec created = null;

        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, config.getFrameRate());
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            created = MediaCodec.createEncoderByType(MIME_TYPE);
            created.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            created.start();

            if (created.getInputBuffers()[0].capacity() < yuv.length) {
                throw new IOException("The encoder takes no frames of " + width + "x" + height);
            }

            return created;
        } catch (Exception e) {
            Logger.error(TAG, "No video encoder for the frames", e);

            if (created != null) {
                created.release();
            }

            return null;
        }
    }

    /**
     * Writes what the encoder has given out to the fragment; at the end of stream, until it is
     * out.
     */
    private void drain(boolean endOfStream) {
        int emptyPolls = 0;

        while (true) {
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);

            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++emptyPolls > MAX_EMPTY_POLLS) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && track >= 0 && (info.size > 0 || end)) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(track, data, info);
                }

                codec.releaseOutputBuffer(index, false);

                if (end) {
                    return;
                }
            }
        }
    }

    /**
     * Converts the frame to YUV 4:2:0 with interleaved chroma (NV12), as the encoder is
     * configured to take.
     */
    private void toYuv(ByteBuffer frame) {
        int rows = Math.min(height, frame.capacity() / rowStride);
        int columns = Math.min(width, rowStride / pixelStride);
        int chroma = width * height;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                int at = y * rowStride + x * pixelStride;
                int r;
                int g;
                int b;

                if (pixelStride == 2) {
                    int pixel = (frame.get(at) & 0xFF) | (frame.get(at + 1) & 0xFF) << 8;
                    r = (pixel >> 11 & 0x1F) << 3;
                    g = (pixel >> 5 & 0x3F) << 2;
                    b = (pixel & 0x1F) << 3;
                } else {
                    r = frame.get(at) & 0xFF;
                    g = frame.get(at + 1) & 0xFF;
                    b = frame.get(at + 2) & 0xFF;
                }

                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);

                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = chroma + (y / 2) * width + x;
                    yuv[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
