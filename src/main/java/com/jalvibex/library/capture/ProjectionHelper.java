package com.jalvibex.library.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.capture.model.FrameInfo;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.Size;

/**
 * The MediaProjection engine (video mode V2): once the user consents, the whole screen is
 * mirrored into an image reader of the video size, and each image goes to the encoder.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ProjectionHelper extends BaseFrameCapturer {
    private static final String TAG = ProjectionHelper.class.getSimpleName();

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }

            try {
                Image.Plane plane = image.getPlanes()[0];
                captureState.update(JalvibexCore.getInstance());
                frameWriter.onFrame(plane.getBuffer(), new FrameInfo(plane.getRowStride(), plane.getPixelStride()), captureState, System.currentTimeMillis(), false);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to hand on the screen image", e);
            } finally {
                image.close();
            }
        }
    };

    ProjectionHelper(EncoderCallback encoderCallback) {
        super(encoderCallback, null, null);
    }

    boolean hasProjection() {
        return projection != null;
    }

    /**
     * Takes the user's answer to the consent request; true when it gives a projection.
     */
    boolean init(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return false;
        }

        Context context = JalvibexCore.getInstance().getContext();
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            projection = manager.getMediaProjection(resultCode, data);
        } catch (RuntimeException e) {
            // From Android 10 the system gives a projection only to an app running a foreground
            // service of the media projection type.
            Logger.error(TAG, "No media projection", e);
        }
        return projection != null;
    }

    void start(Handler handler) {
        Context context = JalvibexCore.getInstance().getContext();
        Size size = JalvibexCore.getInstance().getRecordingConfig().getVideoSize();

        reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(imageListener, handler);
        display = projection.createVirtualDisplay("Jalvibex", size.getWidth(), size.getHeight(),
                context.getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, handler);
        beginCapture(CaptureType.Video);
    }

    /**
     * Stops mirroring; the projection stays for a later start.
     */
    @Override
    public void stop() {
        super.stop();

        if (display != null) {
            display.release();
            display = null;
        }

        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /**
     * Stops mirroring and gives the projection up.
     */
    void cancel() {
        stop();

        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }
}
