/*
 * Turns frames given as a native pixel address into a reusable direct buffer with 4 bytes per
 * pixel and passes them to frameWriter. onFrame stores the address, size and timestamp under this
 * object's lock and posts processFrameRunnable to the handler. The runnable copies those fields
 * under the same lock, then holds the core capture lock while it checks frameGate, updates
 * frameState, sizes the buffer and converts the pixels. prepareBuffers reallocates only when the
 * needed size changes, and reads the window's top offset again only when the screen rotation
 * changes.
 */
package com.jalvibex.library.capture;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexUnityAdapter;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.capture.model.CaptureState;
import com.jalvibex.library.capture.model.FrameInfo;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;

import java.nio.ByteBuffer;

public class FrameProcessor extends BaseFrameCapturer {

    private static final String TAG = FrameProcessor.class.getSimpleName();

    private final CaptureState frameState = new CaptureState();
    private FrameInfo frameLayout;
    private final int[] location = new int[2];
    private int lastRotation = -1;
    private int windowTop;

    /**
     * Replaced only inside prepareBuffers, always as a square buffer of side times side times 4
     * bytes.
     */
    private volatile ByteBuffer pixelBuffer;

    private int frameWidth;
    private int frameHeight;
    private long sourceAddress;
    private long frameTimestamp;

    private final Handler handler;
    private final ScreenCapture frameGate;

    /**
     * Posts the same runnable without new data, so it reuses the address, size and timestamp that
     * onFrame last stored.
     */
    void requestFrame() {
        handler.post(processFrameRunnable);
    }

    void onFrame(final long pixelBufferAddress, final int frameWidth, final int frameHeight, final long timestamp) {
        // All four values are written together under this lock, so the runnable never reads a mix
        // of two frames.
        synchronized (this) {
            this.sourceAddress = pixelBufferAddress;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.frameTimestamp = timestamp;
        }

        handler.post(processFrameRunnable);
    }

    protected FrameProcessor(@NonNull final EncoderCallback encoderCallback, final Handler handler, final ScreenCapture frameGate) {
        super(encoderCallback, handler, frameGate);
        this.handler = handler;
        this.frameGate = frameGate;
    }

    private final Runnable processFrameRunnable = new Runnable() {
        @Override
        public void run() {

            final int lFrameWidth;
            final int lFrameHeight;
            long lFrameTimestamp;
            final long lPixelBufferAddress;

            // Copying under the lock lets the rest of the run use a stable set of values while
            // onFrame may already be storing the next frame.
            synchronized (FrameProcessor.this) {
                lFrameWidth = frameWidth;
                lFrameHeight = frameHeight;
                lFrameTimestamp = frameTimestamp;
                lPixelBufferAddress = sourceAddress;
            }

            JalvibexCore.getInstance().getCaptureLock().lock();

            try {

                if (!frameGate.isRunning()) {
                    return; // finally block still unlocks
                }

                frameState.update(JalvibexCore.getInstance());

                // The buffer side is the longer edge, so either orientation fits: a 720 by 1280
                // frame gives 1280, and 1280 times 1280 times 4 is 6,553,600 bytes.
                int frameMaxSize = Math.max(lFrameWidth, lFrameHeight);

                if (frameMaxSize == 0) {
                    // no frame size known yet: fall back to the Unity frame size
                    frameMaxSize = Math.max(JalvibexUnityAdapter.getFrameWidth(), JalvibexUnityAdapter.getFrameHeight());
                    // With no size known, the timestamp stored for the frame is replaced by the
                    // current wall-clock time.
                    lFrameTimestamp = System.currentTimeMillis();
                }

                prepareBuffers(frameMaxSize, frameMaxSize);

                if (frameState.isReady()) {
                    // Pixels are written only in the ready state; otherwise the buffer keeps
                    // whatever it already held.
                    VideoUtilities.rotateFrame3To4BytesPixel(lPixelBufferAddress, lFrameWidth, lFrameHeight, pixelBuffer);
                }

                // Called even when frameState is not ready, with the buffer as last prepared.
                frameWriter.onFrame(pixelBuffer, frameLayout, frameState, lFrameTimestamp, false);
            } catch (Exception e) {
                Logger.error(TAG, "mProcessFrameRunnable failed", e);
            } finally {
                // Runs on every path, including the early return and any caught exception, so the
                // capture lock is never left held.
                JalvibexCore.getInstance().getCaptureLock().unlock();
            }
        }
    };

    private void prepareBuffers(int width, int height) {

        final DeviceInfoProvider deviceInfoProvider = JalvibexCore.getInstance().getDeviceInfoProvider();

        final int bufferSize = width * height * 4; // 4 bytes per pixel

        // frameLayout is rebuilt together with the buffer, so its row stride always matches the
        // current capacity.
        if (pixelBuffer == null || bufferSize != pixelBuffer.capacity()) {
            pixelBuffer = ByteBuffer.allocateDirect(bufferSize);
            frameLayout = new FrameInfo(width * 4, 4); // lets use full width always
        }

        final int screenRotation = deviceInfoProvider.getScreenOrientation(JalvibexCore.getInstance().getContext());

        // lastRotation starts at -1, so the first call always reads windowTop.
        if (screenRotation != lastRotation) {
            lastRotation = screenRotation;
            Activity activity = JalvibexCore.getInstance().getActivityTracker().getCurrentActivity();

            if (activity != null && activity.getWindow() != null) {
                activity.getWindow().getDecorView().getLocationOnScreen(location);
                // location[1] is the vertical screen position of the decor view, which gives the
                // window's top offset.
                windowTop = location[1];
            } else {
                windowTop = 0;
            }
        }
    }
}
