package com.jalvibex.library.capture;

import android.graphics.Rect;
import android.os.Handler;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.util.Logger;

import java.nio.ByteBuffer;

/**
 * The engine for frames that a Unity host reads from its OpenGL surface and pushes: RGBA rows,
 * bottom row first. One frame is handled at a time; the host asks {@link #isReady()} before it
 * reads the next.
 */
class OpenGlCaptureEngine extends BaseFrameCapturer {
    private static final String TAG = OpenGlCaptureEngine.class.getSimpleName();

    private volatile boolean busy;
    private ByteBuffer staging;

    OpenGlCaptureEngine(EncoderCallback encoderCallback, Handler handler, ScreenCapture screenCapture) {
        super(encoderCallback, handler, screenCapture);
        beginCapture(CaptureType.Video);
    }

    boolean isReady() {
        return isActive() && !busy;
    }

    /**
     * Copies the frame, so the host may reuse its buffer, and hands it on from the capture
     * thread.
     */
    void pushFrame(ByteBuffer data, final int stride, final int width, final int height, final long timestamp) {
        if (!isReady()) {
            return;
        }

        busy = true;

        if (staging == null || staging.capacity() < stride * height) {
            staging = ByteBuffer.allocateDirect(stride * height);
        }

        ByteBuffer source = data.duplicate();
        source.rewind();
        source.limit(Math.min(source.capacity(), stride * height));
        staging.clear();
        staging.put(source);

        captureHandler.post(new Runnable() {
            @Override
            public void run() {
                writeFrame(stride, width, height, timestamp);
            }
        });
    }

    private void writeFrame(int stride, int width, int height, long timestamp) {
        JalvibexCore core = JalvibexCore.getInstance();
        core.getCaptureLock().lock();

        try {
            captureState.update(core);
            prepareFrame(CaptureType.Video);

            if (captureState.isReady()) {
                // The screen's rows go into the rect of its orientation, top row first.
                Rect rect = width > height ? landscapeRect : portraitRect;
                int rows = Math.min(height, rect.height());
                int bytes = Math.min(width, rect.width()) * 4;

                for (int y = 0; y < rows; y++) {
                    ByteBuffer row = staging.duplicate();
                    row.position((height - 1 - y) * stride);
                    row.limit(row.position() + bytes);
                    ByteBuffer target = frameBuffer.duplicate();
                    target.position((rect.top + y) * frameInfo.getRowStride() + rect.left * 4);
                    target.put(row);
                }
            }

            frameWriter.onFrame(frameBuffer, frameInfo, captureState, timestamp, false);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to hand on the pushed frame", e);
        } finally {
            busy = false;
            core.getCaptureLock().unlock();
        }
    }
}
