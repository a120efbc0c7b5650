package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.capture.CaptureType;
import com.jalvibex.library.capture.EncoderCallback;
import com.jalvibex.library.capture.ScreenCapture;
import com.jalvibex.library.capture.model.CaptureState;
import com.jalvibex.library.capture.model.FrameInfo;
import com.jalvibex.library.data.ActivityThemeInfo;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Size;
import com.jalvibex.library.util.gui.ViewUtils;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The engine that captures the app's screen for the recording; the core hands out the one in use.
 * An engine draws or copies the screen into {@link #frameBitmap} through {@link #canvas}, copies
 * it into {@link #frameBuffer} and hands that to {@link #frameWriter}. A frame is a square of the
 * video's size: the screen, scaled down by {@link #scale}, sits in {@link #portraitRect} or
 * {@link #landscapeRect} by its orientation.
 */
public abstract class BaseFrameCapturer {

    protected final EncoderCallback frameWriter;
    protected final Handler captureHandler;
    private final ScreenCapture screenCapture;
    private volatile boolean active;

    protected final CaptureState captureState = new CaptureState();
    protected FrameInfo frameInfo;
    protected ByteBuffer frameBuffer;
    protected Bitmap frameBitmap;
    protected Canvas canvas;

    /**
     * Screen pixels per frame pixel.
     */
    protected float scale = 1;
    /**
     * The screen's size in its present orientation, in screen pixels.
     */
    protected Size screenSize;
    protected final Rect portraitRect = new Rect();
    protected final Rect landscapeRect = new Rect();
    protected final Rect destRect = new Rect();
    protected PaintFlagsDrawFilter drawFilter;
    protected OrientationMode lastOrientation;

    /**
     * Set on a view whose lookups the engine caches; a new layout drops them.
     */
    protected final View.OnLayoutChangeListener viewLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            invalidateView(v);
        }
    };

    /**
     * @param frameWriter    takes the frames
     * @param captureHandler the thread that hands frames on
     * @param screenCapture  the recording, which runs the engine; null for an engine it does not
     *                       stop
     */
    protected BaseFrameCapturer(EncoderCallback frameWriter, Handler captureHandler, ScreenCapture screenCapture) {
        this.frameWriter = frameWriter;
        this.captureHandler = captureHandler;
        this.screenCapture = screenCapture;
    }

    /**
     * Whether the engine is capturing frames now.
     */
    public boolean isActive() {
        return active && (screenCapture == null || screenCapture.isRunning());
    }

    public void start() {
        beginCapture(CaptureType.Video);
    }

    public void stop() {
        active = false;
    }

    /**
     * Takes one still frame at once; true when one was made. Engines that take none say false.
     */
    public boolean captureSingleFrame() {
        return false;
    }

    /**
     * The state the last frame was taken in.
     */
    public CaptureState getCaptureState() {
        return captureState;
    }

    public ByteBuffer getPixelBuffer() {
        return frameBuffer;
    }

    public FrameInfo getFrameInfo() {
        return frameInfo;
    }

    /**
     * A video capture makes the engine the core's frame capturer, active until it stops.
     */
    protected void beginCapture(CaptureType captureType) {
        if (captureType == CaptureType.Video) {
            active = true;
            JalvibexCore.getInstance().setFrameCapturer(this);
        }
    }

    /**
     * Sizes the frame, its buffer and the rects that the screen goes to in it, for the frame type
     * and the screen as it is now. The bitmap and buffer are made again only when the size
     * changes.
     */
    protected void prepareFrame(CaptureType captureType) {
        JalvibexCore core = JalvibexCore.getInstance();
        Context context = core.getContext();
        DeviceInfoProvider deviceInfo = core.getDeviceInfoProvider();
        Size frameSize = deviceInfo.getFrameSize(context, captureType);
        DisplayMetrics screen = deviceInfo.getScreenMetrics(context);
        int shortSide = Math.round(Math.min(screen.widthPixels, screen.heightPixels) / deviceInfo.getRealToVirtualRatio(context, captureType));
        int longSide = Math.round(Math.max(screen.widthPixels, screen.heightPixels) / deviceInfo.getRealToVirtualRatio(context, captureType));

        scale = deviceInfo.getRealToVirtualRatio(context, captureType);
        screenSize = new Size(screen.widthPixels, screen.heightPixels);
        center(portraitRect, frameSize, shortSide, longSide);
        center(landscapeRect, frameSize, longSide, shortSide);

        if (frameBitmap == null || frameBitmap.isRecycled() || frameBitmap.getWidth() != frameSize.getWidth() || frameBitmap.getHeight() != frameSize.getHeight()) {
            frameBitmap = Bitmap.createBitmap(frameSize.getWidth(), frameSize.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(frameBitmap);
            frameInfo = new FrameInfo(frameBitmap.getRowBytes(), 4);
            frameBuffer = ByteBuffer.allocateDirect(frameBitmap.getRowBytes() * frameBitmap.getHeight());
        }
    }

    private static void center(Rect rect, Size frame, int width, int height) {
        rect.left = Math.max(0, (frame.getWidth() - width) / 2);
        rect.top = Math.max(0, (frame.getHeight() - height) / 2);
        rect.right = rect.left + Math.min(width, frame.getWidth());
        rect.bottom = rect.top + Math.min(height, frame.getHeight());
    }

    /**
     * How long to wait for the next frame: the rest of the frame interval since the last frame,
     * or a whole interval when there was none.
     */
    protected long getNextFrameDelay(Long lastFrameTime) {
        long interval = JalvibexCore.getInstance().getRecordingConfig().getFrameInterval(TimeUnit.MILLISECONDS);

        if (lastFrameTime == null) {
            return interval;
        }

        return Math.max(10, interval - (System.currentTimeMillis() - lastFrameTime));
    }

    /**
     * The view's rect on the screen.
     */
    protected Rect getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    protected boolean isSameSize(int width, int otherWidth, int height, int otherHeight) {
        return width == otherWidth && height == otherHeight;
    }

    /**
     * Drops what the engine keeps of the view; a later lookup sets the listener again.
     */
    protected void invalidateView(View view) {
        view.removeOnLayoutChangeListener(viewLayoutListener);
    }

    /**
     * The start time of the activity of that instance key among the tracker's records; null when
     * it is not started.
     */
    protected Long getActivityOrder(Map<String, Long> activityRecords, String instanceKey) {
        return activityRecords.get(instanceKey);
    }

    /**
     * An activity that can no longer show: gone, finishing or destroyed.
     */
    protected static boolean isNotOnTop(Activity activity) {
        return !ViewUtils.canBeUsed(activity);
    }

    /**
     * A window that fills the screen rather than floating over the one below.
     */
    protected static boolean isNotFloating(View window) {
        ViewGroup.LayoutParams params = window.getLayoutParams();
        return params != null && params.width == ViewGroup.LayoutParams.MATCH_PARENT && params.height == ViewGroup.LayoutParams.MATCH_PARENT;
    }

    protected ActivityThemeInfo getThemeInfo(Activity activity) {
        return getThemeInfo(activity.getTheme());
    }

    protected ActivityThemeInfo getThemeInfo(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        try {
            return new ActivityThemeInfo(values.getBoolean(0, false), values.getBoolean(1, false));
        } finally {
            values.recycle();
        }
    }
}
