/*
 * Records the screen into time-limited video fragments. It starts a capture engine chosen by video
 * mode and routes every captured frame through one shared encoder callback. There, each frame may
 * open a new fragment, be replaced by a black frame, be held by filter strategies, be masked for
 * privacy or be throttled to the frame rate before it reaches a MediaCodec encoder. The last
 * encoded buffer is kept so getLastFrame can rebuild it as a Bitmap. The core lock guards encoder
 * and fragment state across capture callbacks and background tasks, frameLock guards the stored
 * frame buffer, and stateLock guards the recording flag. start, or handleActivityResult after the
 * permission screen, must run before frames arrive, and stop closes the current fragment and
 * resets all run state.
 */
package com.jalvibex.library.capture;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.OrientationMode;
import com.jalvibex.library.RecordingConfig;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.frame.filter.ActivityChangeStrategy;
import com.jalvibex.library.frame.filter.DialogStrategy;
import com.jalvibex.library.frame.filter.FrameFilter;
import com.jalvibex.library.frame.filter.KeyboardStrategy;
import com.jalvibex.library.frame.filter.ListStrategy;
import com.jalvibex.library.frame.filter.MediaStrategy;
import com.jalvibex.library.frame.filter.ScrollStrategy;
import com.jalvibex.library.frame.filter.TimedFrameFilter;
import com.jalvibex.library.frame.filter.V2ModeFilter;
import com.jalvibex.library.frame.filter.WebViewStrategy;
import com.jalvibex.library.capture.model.CaptureState;
import com.jalvibex.library.capture.model.FrameBufferInfo;
import com.jalvibex.library.capture.model.FrameInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.MediaCodecEncoder;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.events.recording.EventStore;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.resourcestore.ResourceStatus;
import com.jalvibex.library.tracking.PrivacyRegions;
import com.jalvibex.library.tracking.PrivacyResult;
import com.jalvibex.library.tracking.TimedRect;
import com.jalvibex.library.tracking.ViewStateTracker;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.FileHelper;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.Size;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton reached through getInstance; its constructor starts a dedicated
 * background thread that lives as long as the instance.
 */
public class ScreenCapture {
    private static final String tag = ScreenCapture.class.getSimpleName();
    /**
     * Lowercase model names compared with Build.MODEL; on these devices the first frame of a run
     * only opens a fragment and is not encoded.
     */
    private static final ArrayList<String> specialDevices = new ArrayList<String>(Arrays.asList("moto g play"));

    /**
     * Runs every delayed task: fragment rotation, skipped-frame flushes, strategy rechecks and
     * lifecycle checks. These run one at a time with each other but not with capture callbacks,
     * which is why the tasks that touch the encoder take the lock.
     */
    private final Handler backgroundHandler;

    private final CaptureTrigger captureTrigger;
    private ViewFrameGrabber singleFrameEngine;
    private ViewFrameGrabber videoEngine;
    /**
     * Volatile because pushFrame reads it without the lock while stop clears it.
     */
    private volatile OpenGlCaptureEngine openGlEngine;
    private volatile WindowFrameCapturer pixelCopyEngine;

    /**
     * Volatile for the same reason as openGlEngine: pushImage reads it unlocked.
     */
    private volatile FrameProcessor engineV4;

    private final ProjectionHelper projectionHelper;
    /**
     * Taken from the core rather than created here, so any other holder of the core lock is also
     * excluded while frames are encoded or fragments rotate.
     */
    private final ReentrantLock lock;

    private MediaCodecEncoder encoder;

    private boolean running;
    private boolean permissionGranted;

    private volatile PersistentCompositeVideoInfo videoInfo;
    private volatile String currentFilePath;
    private volatile boolean removeExistingFragments;
    /**
     * Set only when the default trigger mode starts; setRemoveExistingFragments uses it as the
     * upper time bound for deleting fragments, and zero means no bound is pending.
     */
    private volatile long timestampOfPotentialAppRestart;

    /**
     * Native-order int view handed to the masking routine; grown by ensureRectBuffers and reused
     * across frames.
     */
    private IntBuffer rectBuffer;
    private int[] rectArray;
    private final List<Rect> changedRects = new ArrayList<Rect>();
    /**
     * Capacity of the first non-null frame buffer in a run, used to size the encoder when it is
     * initialized.
     */
    private int frameBufferSize;

    /**
     * -1 means nothing has been encoded since start or stop, which isFirstFrame tests. Otherwise
     * it holds the start time of the current fragment, which the callback and skippedFrameTask use
     * to measure fragment age.
     */
    private volatile long lastEncodedTimestamp = -1;
    /**
     * Set only when an orientation change is seen on a blank or held frame; frames within 700 ms
     * of it are replaced by black.
     */
    private long lastRestartTime;

    private final FrameSkipper frameSkipper = new FrameSkipper();
    private final boolean specialDevice;

    /**
     * -1 until the first reading, so the first orientation seen never counts as a change.
     */
    private int lastOrientation = -1;

    /**
     * Cached Bitmap from the last getLastFrame call; lastFrameSource is the buffer it was built
     * from and is compared by identity.
     */
    private Bitmap lastFrame;
    private FrameBufferInfo lastFrameSource;
    /**
     * Last frame usable for getLastFrame, or null after a black frame or a fresh start; always
     * written under frameLock.
     */
    private FrameBufferInfo frameBuffer;
    private FrameInfo currentFrameInfo;

    /**
     * Zero-filled frame created on first use and dropped by stop, so each run sizes it from its
     * first black frame.
     */
    private ByteBuffer blackBuffer;

    private final Object stateLock = new Object();
    private boolean recording;

    private final Object frameLock = new Object();

    private static ScreenCapture instance;

    private StartCallback startListener;

    /**
     * Posted by startFragment with a delay of 1.1 times the maximum fragment duration, and removed
     * by the next startFragment. It therefore only runs when no frame has rotated the fragment in
     * time, and it then opens a new fragment with a repeat of the last buffer.
     */
    private final Runnable startNewFragmentTask = new Runnable() {
        @Override
        public void run() {
            lock.lock();

            try {
                // A pending skipped-frame task performs its own fragment-age check, so rotating
                // here as well would open two fragments.
                if (frameSkipper.isScheduled()) {
                    return; // if frame is skipped, this task will be invoked in mEncoderSkippedFrameRunnable
                }

                if (!running) {
                    return;
                }

                long timestamp = System.currentTimeMillis();
                // startFragment may move the timestamp to the encoder's next fragment boundary;
                // the returned value is used for the frame.
                timestamp = startFragment(timestamp);

                // Under disk pressure the fragment entry is still created, but no frame is encoded
                // into it.
                if (JalvibexCore.getInstance().getDiskMemoryLevel() != DiskMemoryLevel.Normal) {
                    return;
                }

                // Milliseconds to microseconds, the unit passed to the encoder everywhere in this
                // class.
                long encoderTimestamp = timestamp * 1000;
                encoder.encodeFrame(encoder.getLastBuffer(), encoderTimestamp);

                Logger.debug(tag, "mStartNewFragmentRunnable executed with timestamp: " + timestamp);
            } catch (Exception | OutOfMemoryError e) {
                Logger.error(tag, "mStartNewFragmentRunnable failed", e);
            } finally {
                lock.unlock();
            }
        }
    };

    /**
     * Entry point for frames from every engine and from the projection helper. Checks run in a
     * fixed order: fragment rotation, muxer and disk bail-outs, black frames for blank screens or
     * the post-rotation window, strategy holds, privacy masking, throttling and finally encoding.
     * All of it runs under the lock.
     */
    private final EncoderCallback encoderCallback = new EncoderCallback() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onFrame(ByteBuffer buffer, FrameInfo frameInfo, CaptureState state, long sysTimestamp, boolean isDummy) throws IOException {
            JalvibexCore core = JalvibexCore.getInstance();
            RecordingConfig config = core.getRecordingConfig();

            lock.lock();

            try {
                if (!running) {
                    return;
                }

                // Only the first non-null buffer sets the size; later buffers of a different
                // capacity do not change it.
                if (frameBufferSize == 0 && buffer != null) {
                    frameBufferSize = buffer.capacity();
                }

                currentFrameInfo = frameInfo;

                boolean firstFrame = isFirstFrame();
                // Example: with a maximum of 10 s, a fragment started at 1000 ms and a frame at
                // 11000 ms, 10000 >= 10000, so a new fragment opens.
                boolean startNewFragment = firstFrame || (sysTimestamp - ScreenCapture.this.lastEncodedTimestamp) >= config.getMaxFragmentDuration() * 1000;
                long timestamp = sysTimestamp;
                if (startNewFragment) {
                    timestamp = startFragment(timestamp);
                }

                // In muxer mode only fragment bookkeeping happens here; frames are never given to
                // the encoder.
                if (useMediaMuxer()) {
                    return;
                }

                if (state.diskMemoryLevel != DiskMemoryLevel.Normal) {
                    return;
                }

                if (firstFrame && specialDevice) {
                    return;
                }

                int orientationValue = core.getDeviceInfoProvider().getOrientation(core.getApplication());
                int rotation = core.getDeviceInfoProvider().getRotation(core.getApplication());
                // Updates lastOrientation as a side effect, so it must be called exactly once per
                // frame.
                boolean orientationChanged = ScreenCapture.this.orientationChanged(orientationValue);
                // Example: lastRestartTime 5000 and timestamp 5600 give 600 < 700, so the frame
                // becomes black and recording is flagged.
                boolean skippedFragment = (timestamp - ScreenCapture.this.lastRestartTime) <  700;
                if (state.blank || skippedFragment) {
                    frameSkipper.reset();

                    if (orientationChanged) {
                        ScreenCapture.this.lastRestartTime = timestamp;
                    }

                    // The recording flag is raised only for the post-rotation window, not for a
                    // plain blank screen.
                    writeBlackFrame(timestamp, skippedFragment, firstFrame);
                    return;
                }

                // A held frame has already been stored, masked, by the skipper, which schedules
                // its later encoding.
                if (isDummy || frameSkipper.handleFrame(frameInfo, buffer, orientationChanged, timestamp, rotation, firstFrame, CaptureType.Video)) {
                    // With no earlier content to repeat, a black placeholder stands in for the
                    // held frame.
                    if (firstFrame || (startNewFragment && !encoder.hasLastFrame())) {
                        writeBlackFrame(timestamp, true, firstFrame);
                        return;
                    }

                    long encoderTimestamp = timestamp * 1000;
                    // A fragment opened while frames are held starts with a repeat of the last
                    // encoded buffer instead of being empty.
                    if (startNewFragment) {
                        encoder.encodeFrame(encoder.getLastBuffer(), encoderTimestamp);
                    }

                    // use the latest buffer content
                    return;
                }

                // Masks the buffer in place before it is either dropped for WholeScreen or
                // encoded.
                PrivacyResult privacyResult = applyPrivacy(buffer, frameInfo.getRowStride(), frameInfo.getPixelStride(), timestamp, rotation, CaptureType.Video);
                if (privacyResult == PrivacyResult.WholeScreen) {
                    frameSkipper.reset();
                    writeBlackFrame(timestamp, true, firstFrame);
                } else {
                    // Frames arriving faster than the configured rate are held back; rotation
                    // frames always pass.
                    if (frameSkipper.tryFrequencySkip(timestamp, buffer, startNewFragment)) {
                        return;
                    }

                    // Clears any pending hold, because this frame is encoded now.
                    frameSkipper.reset();

                    writeFrame(timestamp, buffer, frameInfo);
                }
            } finally {
                lock.unlock();
            }
        }
    };

    private ScreenCapture() {
        HandlerThread backgroundThread = new HandlerThread("background thread");
        backgroundThread.start();
        this.backgroundHandler = new Handler(backgroundThread.getLooper());
        this.captureTrigger = new CaptureTrigger(this);
        this.lock = JalvibexCore.getInstance().getLock();
        // A null model counts as an ordinary device.
        this.specialDevice = Build.MODEL == null ? false : specialDevices.contains(Build.MODEL.toLowerCase());

        // Projection capture exists only on Lollipop and later; stop checks the SDK level before
        // it touches this field.
        this.projectionHelper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ProjectionHelper(encoderCallback) : null;
    }

    /**
     * Creates the instance lazily on the first call, checking again inside the class monitor.
     */
    public static ScreenCapture getInstance() {
        if (instance == null) {
            synchronized (ScreenCapture.class) {
                if (instance == null) {
                    instance = new ScreenCapture();
                }
            }
        }

        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * When the flag is set while a restart timestamp is pending, deletes the current generation's
     * fragments up to one millisecond before that timestamp and clears both values at once.
     * Otherwise the flag waits for removeStaleFragments at the next start.
     */
    public void setRemoveExistingFragments(boolean removeExistingFragments) {
        this.removeExistingFragments = removeExistingFragments;

        if (this.removeExistingFragments && this.timestampOfPotentialAppRestart != 0) {
            FragmentStore fragmentStore = JalvibexCore.getInstance().getFragmentStore();

            Logger.debug(tag, "Start to remove existing fragments in current generation " + fragmentStore.getCurrentGeneration() + "; mTimestampOfPotentialAppRestart: " + this.timestampOfPotentialAppRestart);

            fragmentStore.removeFragments(JalvibexCore.getInstance().getRecordingConfig().getGeneration(), this.timestampOfPotentialAppRestart - 1, true);
            this.timestampOfPotentialAppRestart = 0;
            this.removeExistingFragments = false;
        }
    }

    public boolean isEngineReady() {
        return openGlEngine == null ? false : openGlEngine.isReady();
    }

    public void onTick() {
        JalvibexCore.getInstance().getDeviceInfoProvider().refresh();
    }

    /**
     * Refreshes device info on every call, but forwards the frame only when the OpenGL engine
     * exists and data is non-null.
     */
    public void pushFrame(ByteBuffer data, int stride, int width, int height, long timestamp) {
        JalvibexCore.getInstance().getDeviceInfoProvider().refresh();

        if (openGlEngine != null && data != null) {
            openGlEngine.pushFrame(data, stride, width, height, timestamp);
        }
    }

    /**
     * A zero handle or a missing V4 engine drops the image silently.
     */
    public void pushImage(final long aBitmapHandle, final int rotation, int format, long timestamp) {
        if (engineV4 != null && aBitmapHandle != 0) {
            engineV4.onFrame(aBitmapHandle, rotation, format, timestamp);
        }
    }

    /**
     * Rebuilds the last stored frame as a Bitmap and crops away row-stride padding and screen
     * padding. Returns the cached Bitmap when it was built from the same buffer and has the
     * expected size, and returns null when no frame is stored or on any failure.
     */
    public Bitmap getLastFrame() {
        JalvibexCore core = JalvibexCore.getInstance();
        CaptureType frameType = core.getResourceStatus().isSingleFrame()
                ? CaptureType.SingleFrame
                : CaptureType.Video;

        DeviceInfoProvider deviceInfo = core.getDeviceInfoProvider();
        Size sideSize = deviceInfo.getFrameSize(core.getApplication(), frameType);

        try {
            int lastRotation = core.getResourceStatus().getLastRotation();
            int screenPadding = deviceInfo.getScreenPadding(core.getApplication(), frameType);
            int paddingXForBuffer;
            int paddingYForBuffer;
            int bitmapWidth;
            int bitmapHeight;

            synchronized (frameLock) {
                if (frameBuffer == null) {
                    return null;
                }

                // Row padding in bytes. Example: rowStride 4352, pixelStride 4 and width 1080 give
                // 4352 - 4320 = 32 bytes, which is 8 pixels, so the raw bitmap is 1088 pixels
                // wide.
                paddingYForBuffer = frameBuffer.rowStride - frameBuffer.pixelStride * sideSize.getWidth();
                paddingXForBuffer = paddingYForBuffer / frameBuffer.pixelStride;

                bitmapWidth = sideSize.getWidth() + paddingXForBuffer;
                bitmapHeight = sideSize.getHeight();

                // Must match the size produced by the crop branches below, or the cache check
                // never succeeds.
                Size expectedBitmapSize = computeFrameSize(
                        sideSize,
                        bitmapWidth,
                        bitmapHeight,
                        screenPadding,
                        lastRotation,
                        paddingXForBuffer,
                        paddingYForBuffer);

                // reuse the cached bitmap while it shows the stored frame and its size still matches
                if (lastFrame != null
                        && lastFrameSource == frameBuffer
                        && lastFrame.getWidth() == expectedBitmapSize.getWidth()
                        && lastFrame.getHeight() == expectedBitmapSize.getHeight()) {
                    return lastFrame;
                }
            }

            // The buffer may have been replaced between the two synchronized blocks; the newer one
            // is recorded as the source of what is decoded.
            Bitmap bitmap;
            synchronized (frameLock) {
                lastFrameSource = frameBuffer;
                ((Buffer) frameBuffer.buffer).rewind();

                // A stride of 4 bytes is read as ARGB_8888 and any other stride as 2-byte RGB_565.
                Bitmap.Config config = frameBuffer.pixelStride == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                bitmap = Bitmap.createBitmap(
                        bitmapWidth, bitmapHeight, config);

                // copyPixelsFromBuffer reads from the current position, which is why the buffer is
                // rewound first.
                bitmap.copyPixelsFromBuffer(frameBuffer.buffer);
            }

            // For ROTATION_180 the padding is cut from top and bottom; otherwise from left and
            // right, along with the row padding. Example: a 1088-wide bitmap with padding 20 and 8
            // padding pixels keeps 1088 - 40 - 8 = 1040 columns starting at x 20.
            if (screenPadding > 0) {
                if (lastRotation == Surface.ROTATION_180) {
                    lastFrame = Bitmap.createBitmap(
                            bitmap,
                            0, screenPadding,
                            sideSize.getWidth(), bitmap.getHeight() - screenPadding * 2);

                } else {
                    lastFrame = Bitmap.createBitmap(
                            bitmap,
                            screenPadding, 0,
                            bitmap.getWidth() - screenPadding * 2 - paddingXForBuffer, bitmap.getHeight());
                }

                // The uncropped bitmap is recycled so that only the cropped bitmap stays cached.
                bitmap.recycle();
                bitmap = lastFrame;

            } else if (paddingYForBuffer > 0) {
                // With only row padding, the extra columns on the right are cut back to the frame
                // size.
                lastFrame = Bitmap.createBitmap(
                        bitmap, 0, 0, sideSize.getWidth(), sideSize.getHeight());

                bitmap.recycle();
                bitmap = lastFrame;

            } else {
                // Without padding the decoded bitmap is cached and returned as is.
                lastFrame = bitmap;
            }

            return bitmap;
        } catch (Exception e) {
            // frameBuffer is read here without frameLock and only for logging.
            int rowStride = -1;

            if (frameBuffer != null) {
                rowStride = frameBuffer.rowStride;
            }

            Logger.error(tag, MessageFormat.format("getLastFrame() failed for frame side {0}; mLastFrameBufferInfo.RowStride {1}", sideSize.getWidth(), rowStride), e);
            return null;
        }
    }

    public boolean isRecording() {
        synchronized (stateLock) {
            return this.recording;
        }
    }

    /**
     * Mirrors getLastFrame's three crop branches. Example: with no screen padding and 32 bytes of
     * row padding it returns the original frame size, matching the crop to sideSize.
     */
    private Size computeFrameSize(
            Size originalSize,
            int bitmapWidth,
            int bitmapHeight,
            int screenPadding,
            int lastRotation,
            int paddingXForBuffer,
            int paddingYForBuffer) {

        if (screenPadding > 0) {
            if (lastRotation == Surface.ROTATION_180) {
                return new Size(
                        originalSize.getWidth(),
                        bitmapHeight - screenPadding * 2);
            } else {
                return new Size(
                        bitmapWidth - screenPadding * 2 - paddingXForBuffer,
                        bitmapHeight);
            }

        } else if (paddingYForBuffer > 0) {
            return new Size(
                    originalSize.getWidth(),
                    originalSize.getHeight());

        } else {
            return new Size(
                    bitmapWidth,
                    bitmapHeight);
        }
    }

    /**
     * The recording flag is guarded by stateLock, while the first-frame timestamp, possibly null,
     * goes straight to the core.
     */
    private void setRecording(boolean recording, Long timestamp) {
        synchronized (stateLock) {
            this.recording = recording;
        }

        JalvibexCore.getInstance().setFirstFrameTimestamp(timestamp);
    }

    public void setStartCallback(StartCallback listener) {
        startListener = listener;
    }

    long getLastEncodedTimestamp() {
        return this.lastEncodedTimestamp;
    }

    void setLastEncodedTimestamp(long timestamp) {
        this.lastEncodedTimestamp = timestamp;
    }

    PersistentCompositeVideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * Every mode except V2 starts its engine immediately unless isPreConfirmed. V2 reuses an
     * existing projection when one exists and is not preconfirmed; all other cases open the
     * permission activity without a transition animation. The start listener fires here only on
     * the immediate path.
     */
    public void start(Activity activity, PersistentCompositeVideoInfo videoInfo, boolean isPreConfirmed, InternalVideoMode videoMode) {
        Logger.info(tag, "ScreenCapture.start() method called", true);
        this.timestampOfPotentialAppRestart = 0;

        this.videoInfo = videoInfo;

        // Drops the stored buffer and then recycles the cached Bitmap, so getLastFrame returns
        // null until a new frame is stored.
        this.clearLastFrame();
        synchronized (frameLock) {
            if (lastFrame != null) {
                lastFrame.recycle();
                lastFrame = null;
            }
        }

        boolean useMediaProjection = videoMode == InternalVideoMode.V2;
        if (!useMediaProjection && !isPreConfirmed) {
            this.lock.lock();

            try {
                // Must run before any engine starts, since fragments deleted later could include
                // the new run's output.
                removeStaleFragments(videoMode.hasVideo());

                if (videoMode == InternalVideoMode.V1) {
                    startV1Engine();
                } else if (videoMode == InternalVideoMode.UnityOpenGl) {
                    startOpenGlEngine();
                } else if (videoMode == InternalVideoMode.V3) {
                    startPixelCopyEngine();
                } else if (videoMode == InternalVideoMode.V4) {
                    startV4Engine();
                } else {
                    // Remembers when the default trigger started, so a later
                    // setRemoveExistingFragments can delete fragments older than this run.
                    this.timestampOfPotentialAppRestart = System.currentTimeMillis();
                    this.captureTrigger.start();
                }
            } finally {
                this.lock.unlock();
            }

            if (startListener != null) {
                startListener.onStarted();
            }
        } else if (!isPreConfirmed && projectionHelper != null && projectionHelper.hasProjection()) {
            // Passing result 0 and null data lets the projection helper decide whether its
            // existing projection can be reused.
            handleActivityResult(0, null, false);
        } else {
            Intent intent = RequestPermissionsActivity.getIntent(activity, isPreConfirmed, useMediaProjection);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }
    }


    /**
     * The engine is created but not started; it receives frames only through pushFrame.
     */
    private void startOpenGlEngine() {
        if (openGlEngine == null) {
            openGlEngine = new OpenGlCaptureEngine(encoderCallback, backgroundHandler, this);
        }

        this.running = true;
    }

    @SuppressLint("NewApi")
    private void startPixelCopyEngine() {
        // Below the minimum API only a warning is logged, and running keeps its previous value.
        if (Build.VERSION.SDK_INT >= JalvibexCore.PIXEL_COPY_MIN_API) {
            if (pixelCopyEngine == null) {
                pixelCopyEngine = new WindowFrameCapturer(encoderCallback, backgroundHandler, this);
            }

            this.running = true;
            pixelCopyEngine.start();
        } else {
            Logger.warn(tag, "startPixelCopyEngine() method called on the device with Android API " + Build.VERSION.SDK_INT);
        }
    }

    private void startV4Engine() {
        if (engineV4 == null) {
            engineV4 = new FrameProcessor(encoderCallback, backgroundHandler, this);
        }

        this.running = true;
        engineV4.start();
    }

    private void startV1Engine() {
        if (videoEngine == null) {
            videoEngine = new ViewFrameGrabber(encoderCallback, backgroundHandler, this);
        }

        this.running = true;
        videoEngine.start();
    }

    /**
     * Captures one still frame with a fresh grabber and sends it through the strategies, with
     * V2ModeFilter skipped, and through privacy masking. It is stored as the last frame with the
     * single-frame flag. A held or fully private frame leaves the previous resource status
     * untouched.
     */
    private void captureSingleFrame() {
        singleFrameEngine = new ViewFrameGrabber(encoderCallback, backgroundHandler, this);
        if (singleFrameEngine.captureSingleFrame() && singleFrameEngine.getCaptureState().diskMemoryLevel == DiskMemoryLevel.Normal) {
            long timestamp = System.currentTimeMillis();
            JalvibexCore core = JalvibexCore.getInstance();

            int rotation = core.getDeviceInfoProvider().getRotation(core.getApplication());
            FrameInfo frameInfo = singleFrameEngine.getFrameInfo();
            ByteBuffer buffer = singleFrameEngine.getPixelBuffer();
            if (frameSkipper.handleFrame(frameInfo, buffer, false, timestamp, rotation, false, CaptureType.SingleFrame)) {
                return;
            }

            PrivacyResult privacyResult = applyPrivacy(buffer, frameInfo.getRowStride(), frameInfo.getPixelStride(), timestamp, rotation, CaptureType.SingleFrame);
            if (privacyResult == PrivacyResult.WholeScreen) {
                return;
            }

            // The rotation is read again after masking and is recorded as the rotation
            // getLastFrame uses for cropping.
            int lastRotation = JalvibexCore.getInstance().getDeviceInfoProvider().getRotation(JalvibexCore.getInstance().getApplication());
            setFrameBuffer(new FrameBufferInfo(
                    singleFrameEngine.getPixelBuffer(),
                    frameInfo.getRowStride(),
                    frameInfo.getPixelStride()));

            ResourceStatus resourceStatus = JalvibexCore.getInstance().getResourceStatus();
            resourceStatus.setHasLastFrame(true);
            resourceStatus.setLastRotation(lastRotation);
            resourceStatus.setSingleFrame(true);
        }
    }

    /**
     * Order matters: capture sources are stopped first, then the open fragment's duration and
     * closing events are written before the encoder is dropped. A still frame may be taken after
     * that, and only then is run state reset, so lastEncodedTimestamp is still valid when the
     * duration is computed.
     */
    public void stop(boolean cancelProjection) {
        this.timestampOfPotentialAppRestart = 0;
        Logger.info(tag, "ScreenCapture.stop() method called", true);

        lock.lock();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (cancelProjection) {
                    // cancel is used when the caller asks for the projection to be cancelled, stop
                    // otherwise.
                    projectionHelper.cancel();
                } else {
                    this.projectionHelper.stop();
                }
            }

            if (videoEngine != null) {
                videoEngine.stop();
            }

            if (pixelCopyEngine != null) {
                pixelCopyEngine.stop();
            }

            if (encoder != null) {
                long startTime = JalvibexCore.getInstance().getRecordingConfig().getStartTime(TimeUnit.MILLISECONDS);
                long now = System.currentTimeMillis();

                // In muxer mode the encoder was never fed, so wall-clock time is used. Otherwise
                // encoder.stop receives the time since recording start in microseconds and returns
                // the final timestamp.
                long encoderTimestamp = useMediaMuxer()
                        ? now * 1000
                        : encoder.stop((now - startTime) * 1000);

                long durationMs = encoderTimestamp / 1000 - lastEncodedTimestamp;

                updateVideoInfoItem(durationMs);

                // A synthetic End event closes any open skip interval before the event store
                // finishes at the same moment.
                JalvibexCore.getInstance().getEventStore().add(new SkipFrameEvent(now, SkipFrameEvent.Type.End).withIsSynthetic(true));
                JalvibexCore.getInstance().getEventStore().finish(now);

                encoder = null;

                // In muxer mode the still frame is captured after the encoder has been released.
                if (useMediaMuxer()) {
                    captureSingleFrame();
                }

            } else if (JalvibexCore.getInstance().isSingleFrameEnabled() && JalvibexCore.getInstance().getNoVideoReason() != NoVideoReason.LaunchedFromService) {
                captureSingleFrame();
            }

            currentFilePath = null;
            blackBuffer = null;

            captureTrigger.stop();
            frameSkipper.reset();

            // Removes the pending rotation task so it cannot open a fragment after the stop.
            backgroundHandler.removeCallbacks(startNewFragmentTask);

            this.running = false;
            this.permissionGranted = false;

            synchronized (stateLock) {
                this.recording = false;
            }

            // Resetting to -1 makes the next frame of a later run count as first.
            this.lastEncodedTimestamp = -1;

            // The OpenGL and V4 engines are discarded and rebuilt on the next start, while the V1
            // and pixel-copy engines are only stopped and reused.
            openGlEngine = null;
            engineV4 = null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Skipper listener: activity stop and resume post a check of the delayed strategies to the
     * background thread.
     */
    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return frameSkipper.lifecycleListener;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void handleActivityResult(int resultCode, Intent data, boolean disableMediaProjection) {
        if (videoInfo == null) {
            Logger.info(tag, "handleActivityResult: " + "(mVideoInfo == null)", true);
            return;
        }

        if (!disableMediaProjection) {
            boolean initialized = projectionHelper.init(resultCode, data);
            // Only an initial reason is replaced, so an earlier, more specific reason is kept.
            if (!initialized && JalvibexCore.getInstance().getNoVideoReason().isInitial()) {
                JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.UserDisabled);
            }

            InternalVideoMode videoMode = JalvibexCore.getInstance().getVideoMode();
            removeStaleFragments(videoMode.hasVideo());

            lock.lock();

            try {
                if (initialized) {
                    // Setting permissionGranted changes how useMediaMuxer decides, and
                    // applyPrivacy passes false as the snapshot's last argument.
                    running = true;
                    permissionGranted = true;

                    projectionHelper.start(backgroundHandler);
                } else {
                    if (videoMode == InternalVideoMode.V1) {
                        startV1Engine();
                    } else if (videoMode == InternalVideoMode.UnityOpenGl) {
                        startOpenGlEngine();
                    } else if (videoMode == InternalVideoMode.V3) {
                        startPixelCopyEngine();
                    } else if (videoMode == InternalVideoMode.V4) {
                        startV4Engine();
                    } else {
                        captureTrigger.start();
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        // Fires even when projection was disabled and nothing was started.
        if (startListener != null) {
            startListener.onStarted();
        }
    }

    /**
     * Compares the first stored fragment entry with the new run. A different video flag, an
     * incompatible orientation or a pending removal request deletes fragments older than now. The
     * removal request is cleared in every case, even when there are no entries.
     */
    private void removeStaleFragments(boolean hasVideo) {
        OrientationMode orientationMode = JalvibexCore.getInstance().getRecordingConfig().getOrientationMode();

        Set<Map.Entry<String, VideoInfoItem>> videoItems = videoInfo.getEntries();
        if (videoItems.size() > 0) {
            //noinspection SuspiciousToArrayCall
            Map.Entry<String, VideoInfoItem> firstEntry = (Map.Entry<String, VideoInfoItem>) videoItems.toArray(new Map.Entry[videoItems.size()])[0];

            VideoInfoItem itemInfo = firstEntry.getValue();
            boolean hasVideoMismatch = itemInfo.HasVideo != hasVideo;
            boolean orientationMismatch = !isOrientationCompatible(itemInfo.Orientation, orientationMode);
            if (hasVideoMismatch || orientationMismatch || removeExistingFragments) {
                FragmentStore fragmentStore = JalvibexCore.getInstance().getFragmentStore();
                Logger.debug(tag, "Start to remove existing fragments in current generation " + fragmentStore.getCurrentGeneration() + "; mRemoveExistingFragments: " + removeExistingFragments + "; HasVideo differs: " + hasVideoMismatch);
                fragmentStore.removeFragments(JalvibexCore.getInstance().getRecordingConfig().getGeneration(), System.currentTimeMillis() - 1, true);
            }
        }

        this.removeExistingFragments = false;
    }

    /**
     * Equal modes match, and null and Mixed count as equal in either order. Example: (null, Mixed)
     * and (Mixed, null) are both true.
     */
    private static boolean isOrientationCompatible(OrientationMode existingMode, OrientationMode targetMode) {
        return existingMode == null && targetMode == OrientationMode.Mixed
                || existingMode == OrientationMode.Mixed && targetMode == null
                || existingMode == targetMode;
    }

    /**
     * Looks up the entry for the encoder's output path, or the muxer path when the encoder has
     * none, and stores the duration. Re-putting the item lets the persistent info record the
     * change; returns null when no path or no entry exists.
     */
    private VideoInfoItem updateVideoInfoItem(long durationMs) {
        String path = (encoder == null) ? null : encoder.getOutputPath();
        if (path == null) {
            path = currentFilePath;
        }

        if (path != null) {
            VideoInfoItem videoInfoValue = videoInfo.get(path);

            if (videoInfoValue != null) {
                videoInfoValue.DurationMs = durationMs;
                videoInfo.put(path, videoInfoValue);
                return videoInfoValue;
            } else {
                Logger.warn(tag, "Didn't find VideoInfoItem for path [" + path + "] in updateVideoInfoItem() method. durationMs = " + durationMs);
            }
        }
        return null;
    }

    /**
     * Closes the previous fragment by storing its duration, then creates the encoder or asks it
     * for the next fragment timestamp. Registers a new VideoInfoItem under the new path, points
     * the output there, tells the event store and re-arms the rotation task. currentFrameInfo must
     * already be set, which the callback does before calling this.
     */
    private long startFragment(long timestamp) throws IOException {
        RecordingConfig config = JalvibexCore.getInstance().getRecordingConfig();
        EventStore eventStore = JalvibexCore.getInstance().getEventStore();

        boolean isFirstFragment = encoder == null;

        if (!isFirstFragment) {
            updateVideoInfoItem(timestamp - lastEncodedTimestamp);

            JalvibexCore.getInstance().setFirstFragment(false);
        }

        if (encoder == null) {
            encoder = new MediaCodecEncoder();

            // In muxer mode the encoder object exists only so that encoder is non-null; it is
            // never initialized.
            if (!useMediaMuxer()) {
                boolean initialized =
                        encoder.init(config, currentFrameInfo.getRowStride(), frameBufferSize, currentFrameInfo.getPixelStride());

                if (!initialized) {
                    // With permission not granted, UnsupportedDevice makes useMediaMuxer true, so
                    // later frames take the muxer path.
                    JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.UnsupportedDevice);
                }
            }

        } else {
            if (!useMediaMuxer()) {
                // Example: a start time of 1000000 and a timestamp of 1012000 give 12000 ms, which
                // is 12000000 µs; the encoder's answer, converted back to milliseconds, becomes
                // the fragment timestamp.
                long muxerTime = timestamp - config.getStartTime(TimeUnit.MILLISECONDS);
                long muxerTimeUs = muxerTime * 1000;
                long encoderTimestamp = encoder.nextFragmentTimestamp(muxerTimeUs);
                timestamp = encoderTimestamp / 1000;
            }
        }

        String path = JalvibexCore.getInstance().getFragmentStore().createFragmentPath(timestamp, config.getGeneration(), true);
        VideoInfoItem videoInfoItem = new VideoInfoItem(timestamp, true, config.getOrientationMode(), JalvibexCore.getInstance().getDiskMemoryLevel());

        videoInfo.put(path, videoInfoItem);

        // The pixel stride in the persistent info follows the current frame format.
        if (videoInfo.getPixelStride() != currentFrameInfo.getPixelStride()) {
            videoInfo.setPixelStride(currentFrameInfo.getPixelStride());
        }

        setOutputPath(path);

        eventStore.onNewFragment(path, timestamp, isFirstFragment);
        // Marks the start of the new fragment; fragment age is measured from this value.
        this.lastEncodedTimestamp = timestamp;

        backgroundHandler.removeCallbacks(startNewFragmentTask);
        long delayMs = 1000l * config.getMaxFragmentDuration();
        // Example: a maximum of 10 s gives 10000 ms, and 1.1 times that is 11000 ms, so the task
        // only runs once a fragment has overrun its limit by a tenth.
        long delayResult = Math.round(delayMs * 1.1);
        backgroundHandler.postDelayed(startNewFragmentTask, delayResult);

        return timestamp;
    }

    private void setOutputPath(String path) throws IOException {
        // The muxer path only remembers the path and creates its folders; otherwise the path goes
        // to the encoder and currentFilePath is cleared.
        if (useMediaMuxer()) {
            currentFilePath = path;

            if (!FileHelper.createFolders(new File(path), true)) {
                Logger.error(tag, "Failed to create folders for Media muxer: " + "[" + path + "]", null);
            }
        } else {
            currentFilePath = null;
            encoder.setOutputPath(path);
        }
    }

    /**
     * With permission granted, the muxer is used unless the recording type is V2. Without it, the
     * muxer is used only after encoder init has failed with UnsupportedDevice.
     */
    private boolean useMediaMuxer() {
        if (permissionGranted) {
            return JalvibexCore.getInstance().getNoVideoReason().getVideoRecordingType() != InternalVideoMode.V2;
        } else {
            return JalvibexCore.getInstance().getNoVideoReason() == NoVideoReason.UnsupportedDevice;
        }
    }

    /**
     * Sized as the given row stride times the configured video height; built once and reused, so
     * the first caller's size holds until stop clears it. The put leaves the position at the end,
     * which is why writeBlackFrame rewinds.
     */
    private ByteBuffer getBlackBuffer(int bufferSize) {
        if (blackBuffer == null) {
            bufferSize *= JalvibexCore.getInstance().getRecordingConfig().getVideoSize().getHeight();

            blackBuffer = ByteBuffer.allocateDirect(bufferSize);
            blackBuffer.put(new byte[bufferSize]);
        }

        return blackBuffer;
    }

    /**
     * rectCount is a count of ints, four per rectangle. The view is allocated with twice the
     * needed bytes and the array with twice the count.
     */
    private void ensureRectBuffers(int rectCount) {
        // Example: 3 rectangles are 12 ints and 48 bytes, so 96 bytes are allocated and the array
        // holds 24 ints.
        int bufferSize = rectCount * 32 / 8;

        if (rectBuffer == null || rectBuffer.capacity() < rectCount) {
            rectBuffer = ByteBuffer.allocateDirect(bufferSize * 2).order(ByteOrder.nativeOrder()).asIntBuffer();
            rectArray = new int[rectCount * 2];
        }
    }

    private boolean orientationChanged(int orientationValue) {
        // Records the new value before returning, so one change is reported only once.
        boolean orientationChanged = this.lastOrientation != -1 && this.lastOrientation != orientationValue;

        this.lastOrientation = orientationValue;
        return orientationChanged;
    }

    /**
     * Takes the tracker's regions for the 150 ms before the frame. WholeScreen or an empty list
     * returns at once without masking. Otherwise each region is mapped into frame pixels, empty
     * results are dropped, and the rest are merged and packed as left, right, top, bottom before
     * the native mask runs. A null result from the mask is reported as WholeScreen.
     */
    private PrivacyResult applyPrivacy(ByteBuffer byteBuffer, int rowStride, int pixelStride, long timestamp, int rotation, CaptureType frameType) {
        PrivacyRegions privacyRegions = JalvibexCore.getInstance().getViewStateTracker().buildRecordingSnapshot(timestamp - 150, timestamp, rotation, !permissionGranted);
        if (privacyRegions.result == PrivacyResult.WholeScreen || CollectionUtils.isEmpty(privacyRegions.rects)) {
            return privacyRegions.result;
        }

        changedRects.clear();
        for (TimedRect timedRect : privacyRegions.rects) {
            Rect rect = new Rect();
            computeRect(timedRect, rect, rotation, frameType);
            if (!RectUtils.isEmpty(rect)) {
                changedRects.add(rect);
            }
        }

        if (changedRects.size() > 0) {
            List<Rect> rects = RectUtils.merge(changedRects);

            ensureRectBuffers(rects.size() * 4);

            int index = 0;
            int[] rectArray = this.rectArray;
            for (Rect r : rects) {
                rectArray[index++] = r.left;
                rectArray[index++] = r.right;
                rectArray[index++] = r.top;
                rectArray[index++] = r.bottom;
            }

            ((Buffer) rectBuffer).rewind();
            // Writes from index 0 after the rewind; only the first four entries per merged
            // rectangle are read by the mask.
            rectBuffer.put(rectArray);

            if (VideoUtilities.maskRects(byteBuffer, byteBuffer.capacity(), rectBuffer, rects.size(), rowStride, pixelStride) == null) {
                return PrivacyResult.WholeScreen;
            }
        }

        return privacyRegions.result;
    }

    /**
     * Maps a tracked screen rectangle into frame pixels. The local variable top holds the clipped
     * lower edge and bottom holds the upper edge shifted by topPadding and pushed down to pointY.
     * The edges are divided by the real-to-virtual ratio and then shifted by screen padding,
     * vertically for ROTATION_180 and horizontally otherwise. Example: ratio 2, edges 100 and 500,
     * padding 10 give out.left 60 and out.right 260.
     */
    private void computeRect(TimedRect tracked, Rect out, int rotation, CaptureType frameType) {
        Application context = JalvibexCore.getInstance().getApplication();
        DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfoProvider();
        DisplayMetrics displayMetrics = deviceInfo.getDisplayMetrics(context);

        if (tracked.value.left > displayMetrics.widthPixels || tracked.value.top > displayMetrics.heightPixels) {
            // rect starts outside the screen
            out.set(0, 0, 0, 0);
            return;
        }

        float realToVirtualRatio = deviceInfo.getRealToVirtualRatio(context, frameType);

        int top = Math.min(displayMetrics.heightPixels, tracked.value.bottom);
        if (tracked.clipBottom != null) {
            top = Math.min(top, tracked.clipBottom);
        }

        int right = Math.min(displayMetrics.widthPixels, tracked.value.right);
        if (tracked.clipRight != null) {
            right = Math.min(right, tracked.clipRight);
        }

        int offsetY = tracked.topPadding == null ? 0 : tracked.topPadding;

        int bottom = tracked.value.top - offsetY;
        if (tracked.pointY != null) {
            bottom = Math.max(tracked.pointY - offsetY, bottom);
        }

        int left = tracked.value.left;
        // A left edge marked as clipped keeps its tracked value and ignores pointX.
        if (tracked.pointX != null && !tracked.clippedLeft) {
            left = Math.max(tracked.pointX, tracked.value.left);
        }

        if (rotation == Surface.ROTATION_180) {
            int paddingForX = deviceInfo.getScreenPadding(context, frameType);

            out.left = Math.round(left / realToVirtualRatio);
            out.right = Math.round(right / realToVirtualRatio);
            out.top = Math.round(bottom / realToVirtualRatio) + paddingForX;
            out.bottom = Math.round(top / realToVirtualRatio) + paddingForX;
        } else {
            int paddingForY = deviceInfo.getScreenPadding(context, frameType);

            out.left = Math.round(left / realToVirtualRatio) + paddingForY;
            out.right = Math.round(right / realToVirtualRatio) + paddingForY;
            out.top = Math.round(bottom / realToVirtualRatio);
            out.bottom = Math.round(top / realToVirtualRatio);
        }
    }

    /**
     * Stores the buffer returned by encoder.getLastBuffer() together with its frame format, so
     * getLastFrame decodes what was encoded last.
     */
    private void storeFrameBuffer(FrameInfo frameInfo) {
        int rotation = JalvibexCore.getInstance().getDeviceInfoProvider().getRotation(JalvibexCore.getInstance().getApplication());
        setFrameBuffer(new FrameBufferInfo(
                encoder.getLastBuffer(),
                frameInfo));

        ResourceStatus resourceStatus = JalvibexCore.getInstance().getResourceStatus();
        resourceStatus.setHasLastFrame(true);
        resourceStatus.setLastRotation(rotation);
        resourceStatus.setSingleFrame(false);
    }

    private void clearLastFrame() {
        JalvibexCore.getInstance().getResourceStatus().setHasLastFrame(false);
        // Goes through setFrameBuffer so the change is made under frameLock.
        setFrameBuffer(null);
    }

    private void setFrameBuffer(FrameBufferInfo frameBufferInfo) {
        synchronized (frameLock) {
            this.frameBuffer = frameBufferInfo;
        }
    }

    /**
     * Encodes a black frame and clears the stored frame, so getLastFrame never shows content that
     * was blacked out. The first-frame timestamp is reported only when this is the run's first
     * frame.
     */
    private void writeBlackFrame(long timestamp, boolean record, boolean firstFrame) {
        setRecording(record, firstFrame ? timestamp : null);

        ByteBuffer buffer = getBlackBuffer(this.currentFrameInfo.getRowStride());
        ((Buffer) buffer).rewind();

        long timestampToUse = timestamp * 1000; // transform in microseconds for mediaCodec
        encoder.encodeFrame(buffer, timestampToUse);
        clearLastFrame();
    }

    private void writeFrame(long timestamp, ByteBuffer buffer, FrameInfo frameInfo) {
        // Real content clears the recording flag and passes a null first-frame timestamp to the
        // core.
        setRecording(false, null);

        long timestampToUse = timestamp * 1000;
        encoder.encodeFrame(buffer, timestampToUse);

        storeFrameBuffer(frameInfo);
    }

    boolean isFirstFrame() {
        return this.lastEncodedTimestamp == -1;
    }

    /**
     * Why the skipper holds a frame: throttling to the frame rate, or a strategy-driven privacy
     * hold.
     */
    private enum SkipMode {
        FramesFrequency,
        Privacy,
    }

    /**
     * Delays frames in one of two modes and keeps a single copy in skipBuffer, or marks a black
     * placeholder. It schedules skippedFrameTask, which encodes that copy later under the lock.
     * Strategy holds are rechecked every 100 ms and on activity lifecycle events.
     */
    private class FrameSkipper {
        private final List<FrameFilter> strategies = new ArrayList<FrameFilter>();
        /**
         * Strategies that held the last evaluated frame; checkStrategies removes them one by one
         * as they release.
         */
        private final HashSet<FrameFilter> activeStrategies = new HashSet<FrameFilter>();

        private volatile boolean scheduled;

        private long lastFrameTimestamp;
        /**
         * Latest due time already scheduled; a request due no later than that is ignored.
         */
        private long lastStrategyTime;

        private long skipTimestamp;
        private boolean isPlaceholder;
        private ByteBuffer skipBuffer;

        private volatile boolean skipping;

        private SkipMode mode;

        FrameSkipper() {
            strategies.add(new ActivityChangeStrategy());
            strategies.add(new V2ModeFilter());
            strategies.add(new KeyboardStrategy());
            strategies.add(new DialogStrategy());
            strategies.add(new WebViewStrategy());
            strategies.add(new TimedFrameFilter());
            strategies.add(new ListStrategy());
            strategies.add(new MediaStrategy());
            strategies.add(new ScrollStrategy());
        }

        boolean tryFrequencySkip(long timestamp, ByteBuffer buffer, boolean requiredNewFragment) {
            // Example: a result of 200 ms means any frame within 200 ms of the last one that
            // passed is held.
            long progressFrameMs = FrameRate.getFrameDurationMs(JalvibexCore.getInstance().getRecordingConfig().getFrameRate(), 100);

            if (requiredNewFragment || ((timestamp - this.lastFrameTimestamp) >= progressFrameMs)) {
                this.lastFrameTimestamp = timestamp;
                return false;
            }

            // Only the first frame of a throttled run is copied and scheduled; later ones are
            // dropped until the task runs or a frame passes.
            if (mode != SkipMode.FramesFrequency) {
                this.skipTimestamp = timestamp;

                copySkipBuffer(buffer);
                scheduleSkippedFrame(progressFrameMs);
                mode = SkipMode.FramesFrequency;
            }

            return true;
        }

        boolean handleFrame(FrameInfo frameInfo, ByteBuffer buffer, boolean orientationChanged, long timestamp, int rotation, boolean started, CaptureType frameType) {
            ViewStateTracker tracker = JalvibexCore.getInstance().getViewStateTracker();
            // Every strategy is consulted, so activeStrategies reflects all current holders even
            // after the first one says hold.
            boolean skipFrame = evaluateStrategies(tracker, orientationChanged, started, frameType);

            if (frameType != CaptureType.SingleFrame) {
                if (skipFrame) {
                    // A pending throttled frame is written at once, before the privacy copy
                    // replaces the contents of skipBuffer.
                    if (mode == SkipMode.FramesFrequency && scheduled) {
                        backgroundHandler.removeCallbacks(this.skippedFrameTask);
                        skippedFrameTask.run();
                    }

                    applyPrivacyFrame(frameInfo, buffer, timestamp, rotation);
                    mode = SkipMode.Privacy;
                }

                // Start and End events are recorded only on transitions, not for each held frame.
                if (skipping != skipFrame) {
                    SkipFrameEvent.Type eventType = skipFrame ? SkipFrameEvent.Type.Start : SkipFrameEvent.Type.End;
                    JalvibexCore.getInstance().getEventStore().add(new SkipFrameEvent(timestamp, eventType));
                }

                if (skipFrame) {
                    backgroundHandler.removeCallbacks(checkStrategiesTask);
                    // Re-posting on every held frame keeps a single recheck 100 ms after the
                    // latest hold.
                    backgroundHandler.postDelayed(checkStrategiesTask, 100);
                }
                skipping = skipFrame;
            }

            return skipFrame;
        }

        void reset() {
            // Pending tasks are removed only when scheduled is true; a recheck posted without a
            // scheduled flush stays queued and finds activeStrategies empty.
            if (scheduled) {
                backgroundHandler.removeCallbacks(skippedFrameTask);
                backgroundHandler.removeCallbacks(checkStrategiesTask);
                scheduled = false;
            }

            activeStrategies.clear();

            // An open skip interval is closed with an End event at wall-clock time.
            if (skipping) {
                skipping = false;
                JalvibexCore.getInstance().getEventStore().add(new SkipFrameEvent(System.currentTimeMillis(), SkipFrameEvent.Type.End));
            }

            mode = null;
        }

        public boolean isScheduled() {
            return scheduled;
        }

        private final ActivityEventListener lifecycleListener = new ActivityEventListener() {
            @Override
            public void onActivityStopped(Activity activity) {
                backgroundHandler.post(handleLifecycleTask);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                backgroundHandler.post(handleLifecycleTask);
            }
        };

        private final Runnable checkStrategiesTask = new Runnable() {
            @Override
            public void run() {
                try {
                    checkStrategies(false);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(tag, "Failed to check strategies.", e);
                }
            }
        };

        private final Runnable handleLifecycleTask = new Runnable() {
            @Override
            public void run() {
                try {
                    checkStrategies(true);
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(tag, "Failed to handle activity lifecycle event.", e);
                }
            }
        };

        /**
         * Encodes the held frame under the lock. It first opens a new fragment when this is the
         * first frame or the current one is too old, then writes black for a placeholder or the
         * stored copy otherwise. Afterwards it closes a privacy skip interval and clears the mode.
         */
        private final Runnable skippedFrameTask = new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lock();

                    try {
                        if (!running) {
                            return;
                        }

                        RecordingConfig config = JalvibexCore.getInstance().getRecordingConfig();
                        if (isFirstFrame() || (skipTimestamp - lastEncodedTimestamp) >= config.getMaxFragmentDuration() * 1000) {
                            skipTimestamp = startFragment(skipTimestamp);
                        }

                        if (JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Normal) {
                            if (isPlaceholder) {
                                // isFirstFrame is read after any startFragment call, which has
                                // already set lastEncodedTimestamp.
                                writeBlackFrame(skipTimestamp, true, isFirstFrame());
                            } else {
                                writeFrame(skipTimestamp, skipBuffer, currentFrameInfo);

                                // Only real content moves the throttle's reference time.
                                lastFrameTimestamp = skipTimestamp;
                            }

                            Logger.debug(tag, "mEncoderSkippedFrameRunnable executed with timestamp: " + skipTimestamp + "; isPlaceholder: " + isPlaceholder);
                        }
                    } finally {
                        lock.unlock();
                    }

                    scheduled = false;

                    // A privacy hold ends here, so its End event and the pending recheck are
                    // removed.
                    if (mode == SkipMode.Privacy) {
                        JalvibexCore.getInstance().getEventStore().add(new SkipFrameEvent(skipTimestamp, SkipFrameEvent.Type.End));
                        backgroundHandler.removeCallbacks(checkStrategiesTask);
                    }

                    mode = null;
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(tag, "mEncoderSkippedFrameRunnable failed", e);
                }
            }
        };

        private boolean evaluateStrategies(ViewStateTracker tracker, boolean orientationChanged, boolean forceSkip, CaptureType frameType) {
            boolean skip = false;

            for (FrameFilter strategy : strategies) {
                // V2ModeFilter is left out of single-frame capture.
                if (frameType == CaptureType.SingleFrame && strategy instanceof V2ModeFilter) {
                    continue;
                }

                if (strategy.shouldHoldFrame(tracker, JalvibexCore.getInstance().getFrameCapturer(), forceSkip, orientationChanged)) {
                    skip = true;
                    activeStrategies.add(strategy);
                } else {
                    activeStrategies.remove(strategy);
                }
            }

            return skip;
        }

        /**
         * Stores the frame time and a masked copy for the later flush; a fully private frame is
         * only flagged as a placeholder, and the previous copy is left as it was.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void applyPrivacyFrame(FrameInfo frameInfo, ByteBuffer buffer, long timestamp, int rotation) {
            skipTimestamp = timestamp;

            PrivacyResult privacyResult = applyPrivacy(buffer, frameInfo.getRowStride(), frameInfo.getPixelStride(), timestamp, rotation, CaptureType.Video);
            if (privacyResult == PrivacyResult.WholeScreen) {
                isPlaceholder = true;
            } else {
                copySkipBuffer(buffer);
            }
        }

        private void copySkipBuffer(ByteBuffer buffer) {
            isPlaceholder = false;

            // Sized from the first buffer seen and reused afterwards.
            if (skipBuffer == null) {
                skipBuffer = ByteBuffer.allocateDirect(buffer.capacity());
            }

            ((Buffer) buffer).rewind();
            ((Buffer) skipBuffer).rewind();
            skipBuffer.put(buffer);
        }

        private void scheduleSkippedFrame(long delay) {
            // Example: now 1000 and delay 200 give a due time of 1200; if 1300 was already
            // scheduled, nothing is posted.
            long timestamp = System.currentTimeMillis() + delay;
            if (timestamp > lastStrategyTime) {
                lastStrategyTime = timestamp;

                backgroundHandler.removeCallbacks(skippedFrameTask);
                backgroundHandler.postDelayed(skippedFrameTask, delay);
                scheduled = true;
            }
        }

        /**
         * A periodic check re-evaluates every active strategy; a lifecycle check re-evaluates only
         * those reporting isDelayed. Released strategies are removed through the iterator, and
         * once none remain the held frame is flushed after 100 ms.
         */
        private void checkStrategies(boolean isLifecycleEvent) {
            if (activeStrategies.isEmpty()) {
                return;
            }

            JalvibexCore core = JalvibexCore.getInstance();
            for (Iterator<FrameFilter> iterator = activeStrategies.iterator(); iterator.hasNext(); ) {
                FrameFilter strategy = iterator.next();
                if ((!isLifecycleEvent || strategy.isDelayed()) &&
                        !strategy.shouldHoldFrame(core.getViewStateTracker(), core.getFrameCapturer(), false, false)) {
                    iterator.remove();
                }
            }

            if (activeStrategies.isEmpty()) {
                scheduleSkippedFrame(100);
            }
        }
    }

    public interface StartCallback {
        void onStarted();
    }
}
