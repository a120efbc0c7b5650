package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.capture.ScreenCapture;
import com.jalvibex.library.crash.AnrWatchdog;
import com.jalvibex.library.crash.CrashHandler;
import com.jalvibex.library.crash2.NativeCrashHandler;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.events.SystemGenerator;
import com.jalvibex.library.events.recording.EventStore;
import com.jalvibex.library.events.touch.TouchOverlayManager;
import com.jalvibex.library.network.NetworkMonitor;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.resourcestore.ResourceStatus;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.send.SendManager;
import com.jalvibex.library.send.SessionManager;
import com.jalvibex.library.tracking.ViewStateTracker;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.webview.WebViewInstrumentor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The SDK's hub, one per process, made by {@link Jalvibex#launch}. It holds the SDK's
 * configuration, state, threads and trackers, and each part of the SDK reaches them here.
 */
public class JalvibexCore {
    private static final String TAG = JalvibexCore.class.getSimpleName();

    /**
     * The first API level whose windows can be copied with PixelCopy (video mode V3).
     */
    public static final int PIXEL_COPY_MIN_API = Build.VERSION_CODES.N;

    /**
     * Activities whose views the SDK does not track, such as the SDK's own screens.
     */
    public static final Set<Class<?>> excludedActivityClasses =
            Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

    private static final String PLATFORM = "android";
    private static final long CRITICAL_FREE_BYTES = 50L * 1024 * 1024;
    private static final long LOW_FREE_BYTES = 200L * 1024 * 1024;

    private static volatile JalvibexCore instance;
    /**
     * One a process: it stays the default handler and reports to the core that runs at the crash.
     */
    private static CrashHandler crashHandler;

    /**
     * The app's window focus and dialog state. {@link #windowFocusState} is the same object.
     */
    public final JalvibexState appState = new JalvibexState();
    public final JalvibexState windowFocusState = appState;

    private final Application application;
    /**
     * The app's token on the SDK's server, as the host gave it to {@link Jalvibex#launch}.
     */
    final String appToken;
    /**
     * One a process, as the screen capture is.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreads("Jalvibex executor"));
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, daemonThreads("Jalvibex scheduler"));
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor(daemonThreads("Jalvibex sender"));
    private final SendManager sendManager = new SendManager();
    private final SessionManager sessionManager = new SessionManager();
    private final NetworkMonitor networkMonitor;
    private final ActivityTracker activityTracker = new ActivityTracker();
    private final Options options = new Options();
    private final Settings settings = new Settings();
    private final DeviceInfoProvider deviceInfoProvider;
    private final Preferences preferences;
    private final Storage storage;
    private final RecordingConfig recordingConfig;
    private final AnrWatchdog anrWatchdog = new AnrWatchdog();
    private final String sessionId = UUID.randomUUID().toString();
    private final ViewStateTracker viewStateTracker = new ViewStateTracker(appState);
    private final WebViewInstrumentor webViewInstrumentor = new WebViewInstrumentor();
    private volatile BaseFrameCapturer frameCapturer;

    /**
     * Each activity's decor is tracked, which gives the windows' rects and the keyboard's.
     */
    private final ActivityEventListener decorRegistrar = new ActivityEventListener() {
        @Override
        public void onActivityStarted(Activity activity) {
            viewStateTracker.registerActivityDecor(activity);
        }
    };
    private final FragmentStore fragmentStore;
    private final ResourceStatus resourceStatus = new ResourceStatus();
    private volatile NoVideoReason noVideoReason = NoVideoReason.None;
    private volatile boolean firstFragment = true;
    private volatile Long firstFrameTimestamp;
    private volatile boolean captureStarted;

    /**
     * The screen recording starts in the configured video mode when the first activity comes to
     * the front, as it may need an activity to ask the user.
     */
    private final ActivityEventListener captureStarter = new ActivityEventListener() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (!captureStarted && !excludedActivityClasses.contains(activity.getClass())) {
                captureStarted = true;
                PersistentCompositeVideoInfo videoInfo = new PersistentCompositeVideoInfo(fragmentStore.getVideoInfoPath(recordingConfig.getGeneration()));
                ScreenCapture.getInstance().start(activity, videoInfo, false, recordingConfig.getVideoMode());
            }
        }
    };
    private final EventStore eventStore = new EventStore();
    private final SystemGenerator systemGenerator;
    private volatile TouchOverlayManager touchOverlayManager;

    private JalvibexCore(Application application, String appToken) {
        this.application = application;
        this.appToken = appToken;
        deviceInfoProvider = new DeviceInfoProvider(application);
        networkMonitor = new NetworkMonitor(application);
        preferences = new Preferences(application);
        storage = new Storage(application);
        recordingConfig = new RecordingConfig(preferences.nextGeneration(), System.currentTimeMillis(), InternalVideoMode.V1);
        fragmentStore = new FragmentStore(application);
        systemGenerator = new SystemGenerator(application);
        eventStore.addEventSource(systemGenerator);
    }

    /**
     * Makes the core and sets its parts going; when it exists already it is returned as it is.
     * Another Application means another run of the app (a test host makes one per test), so the
     * old core is shut down and a new one made.
     */
    static synchronized JalvibexCore launch(Application application, String appToken) {
        if (instance != null && instance.application != application) {
            instance.shutdown();
        }

        if (instance == null) {
            JalvibexCore core = new JalvibexCore(application, appToken);
            application.registerActivityLifecycleCallbacks(core.activityTracker);
            instance = core;
            startCrashReporting(core);
            application.registerActivityLifecycleCallbacks(core.decorRegistrar);
            application.registerActivityLifecycleCallbacks(core.webViewInstrumentor.getActivityCallback());
            core.startEventRecording();
            application.registerActivityLifecycleCallbacks(ScreenCapture.getInstance().getActivityLifecycleCallbacks());
            application.registerActivityLifecycleCallbacks(core.captureStarter);
            core.sendManager.send();
            Logger.info(TAG, "Launched, generation " + core.recordingConfig.getGeneration(), false);
        }

        return instance;
    }

    /**
     * The core, or null before the SDK is launched.
     */
    public static JalvibexCore getInstance() {
        return instance;
    }

    /**
     * Opens the SDK's internal log and starts recording the app's touches and system traces. The
     * touch overlay reads the core's preferences when it is made, so the core must be set first.
     */
    private void startEventRecording() {
        eventStore.rotateFragment(true);
        application.registerActivityLifecycleCallbacks(systemGenerator);
        touchOverlayManager = new TouchOverlayManager();
        application.registerActivityLifecycleCallbacks(touchOverlayManager);
        touchOverlayManager.activate();
    }

    /**
     * Stops the SDK in this process: its callbacks and threads end, and a later launch makes a
     * new core.
     */
    public void shutdown() {
        application.unregisterActivityLifecycleCallbacks(captureStarter);
        application.unregisterActivityLifecycleCallbacks(ScreenCapture.getInstance().getActivityLifecycleCallbacks());
        if (captureStarted && instance == this) {
            ScreenCapture.getInstance().stop(true);
        }

        synchronized (JalvibexCore.class) {
            if (instance == this) {
                instance = null;
            }
        }

        application.unregisterActivityLifecycleCallbacks(activityTracker);
        anrWatchdog.stop();
        application.unregisterActivityLifecycleCallbacks(decorRegistrar);
        application.unregisterActivityLifecycleCallbacks(webViewInstrumentor.getActivityCallback());
        application.unregisterActivityLifecycleCallbacks(systemGenerator);
        if (touchOverlayManager != null) {
            application.unregisterActivityLifecycleCallbacks(touchOverlayManager);
            touchOverlayManager.deactivate();
        }
        executor.shutdownNow();
        scheduler.shutdownNow();
        sendExecutor.shutdownNow();
        Logger.info(TAG, "Shut down", false);
    }

    /**
     * Crashes and ANRs of the app become reports kept for sending, and native crash files left by
     * an earlier run are picked up.
     */
    private static void startCrashReporting(JalvibexCore core) {
        if (crashHandler == null) {
            crashHandler = new CrashHandler();
            crashHandler.setListener(new CrashHandler.CrashListener() {
                @Override
                public void onCrash(CrashInfo info) {
                    JalvibexCore current = getInstance();

                    if (current != null) {
                        current.keepCrashReport(info);
                    }
                }
            });
        }

        core.anrWatchdog.start();
        core.executor.execute(new Runnable() {
            @Override
            public void run() {
                NativeCrashHandler.processNativeCrashes(true, Jalvibex.LOG_TAG);
            }
        });
    }

    /**
     * Runs on the crashing thread before the crash is handed on, so the report is on disk before
     * the process ends.
     */
    private void keepCrashReport(CrashInfo info) {
        info.uuid = getUuid();
        SendBundleInfo report = new SendBundleInfo(sessionId, "Crash: " + info.exception.name,
                info.exception.message, options.getReportPriority());
        report.type = Report.Type.Crash;
        report.crashInfo = info;
        report.Email = getUserEmail();
        storage.saveReport(report, recordingConfig.getGeneration());
    }

    /**
     * Opens the SDK's report screen over the activity in front, keeping the last frame of the
     * screen as the report's screenshot.
     */
    void showReportScreen() {
        Activity activity = activityTracker.getCurrentActivity();
        if (activity == null) {
            Logger.warn(TAG, "No screen to report from");
            return;
        }

        File screenshot = new File(fragmentStore.getScreenshotPath(recordingConfig.getGeneration(), StorageType.Bug));
        Bitmap frame = ScreenCapture.getInstance().getLastFrame();
        screenshot.delete();
        if (frame != null) {
            try (OutputStream out = new FileOutputStream(screenshot)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Logger.error(TAG, "Failed to keep the screenshot", e);
            }
        }
        activity.startActivity(new Intent(activity, SendBundleActivity.class));
    }

    /**
     * The blacklist of crash signatures: crashes whose signatures are all in it are not reported.
     */
    public CrashHandler getSignatureStore() {
        return crashHandler;
    }

    /**
     * This run's id, given with each report made in it.
     */
    public String getSessionId() {
        return sessionId;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getUserEmail() {
        return preferences.getUserEmail();
    }

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return application;
    }

    /**
     * The activity in front, or null when none is.
     */
    public Context getCurrentContext() {
        return activityTracker.getCurrentActivity();
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    /**
     * Runs tasks one at a time in the order given, away from the main thread.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    public ScheduledThreadPoolExecutor getScheduler() {
        return scheduler;
    }

    /**
     * Guards the recording. The capture engines' lock is the same lock, so the engines and the
     * recorder can take them in either order. Both are static, as the lock is one a process: a
     * capture thread still running when the core is shut down releases it through a null core.
     */
    public static ReentrantLock getLock() {
        return lock;
    }

    public static Lock getCaptureLock() {
        return lock;
    }

    /**
     * Tracks the views and windows whose rects the recording masks.
     */
    public ViewStateTracker getViewStateTracker() {
        return viewStateTracker;
    }

    public WebViewInstrumentor getWebViewInstrumentor() {
        return webViewInstrumentor;
    }

    /**
     * The engine capturing the screen; null while none is set up.
     */
    public BaseFrameCapturer getFrameCapturer() {
        return frameCapturer;
    }

    public void setFrameCapturer(BaseFrameCapturer capturer) {
        frameCapturer = capturer;
    }

    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    public RecordingConfig getRecordingConfig() {
        return recordingConfig;
    }

    public InternalVideoMode getVideoMode() {
        return recordingConfig.getVideoMode();
    }

    public Options getOptions() {
        return options;
    }

    public boolean isSingleFrameEnabled() {
        return options.isSingleFrameEnabled();
    }

    public boolean isPollingDisabled() {
        return options.isPollingDisabled();
    }

    public int getMaxBodyDataLength() {
        return options.getMaxBodyDataLength();
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * The SDK server's address, a setting; null when it is not set.
     */
    public String getServerUrl() {
        return settings.getServerUrl();
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public Storage getStorage() {
        return storage;
    }

    public String getUuid() {
        return preferences.getUuid();
    }

    /**
     * The free space where the SDK stores its data: Critical below 50 MB, Low below 200 MB.
     */
    public DiskMemoryLevel getDiskMemoryLevel() {
        long free = application.getFilesDir().getUsableSpace();

        if (free < CRITICAL_FREE_BYTES) {
            return DiskMemoryLevel.Critical;
        }

        return free < LOW_FREE_BYTES ? DiskMemoryLevel.Low : DiskMemoryLevel.Normal;
    }

    /**
     * The platform the host app is written for; launched through {@link Jalvibex}, Android.
     */
    public String getPlatform() {
        return PLATFORM;
    }

    public boolean hasPlatform(String platform) {
        return PLATFORM.equalsIgnoreCase(platform);
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Sends the kept reports, see {@link SendManager#send()}.
     */
    public SendManager getSendManager() {
        return sendManager;
    }

    /**
     * The thread reports are sent on, one after the other.
     */
    public ExecutorService getSendExecutor() {
        return sendExecutor;
    }

    public FragmentStore getFragmentStore() {
        return fragmentStore;
    }

    public ResourceStatus getResourceStatus() {
        return resourceStatus;
    }

    /**
     * Why this run records no video; None while it does.
     */
    public NoVideoReason getNoVideoReason() {
        return noVideoReason;
    }

    public void setNoVideoReason(NoVideoReason noVideoReason) {
        this.noVideoReason = noVideoReason;
    }

    /**
     * Set false once this run's first video fragment has ended.
     */
    public void setFirstFragment(boolean firstFragment) {
        this.firstFragment = firstFragment;
    }

    /**
     * The time of the run's first frame, while the recording has only written placeholder
     * frames; null after that.
     */
    public void setFirstFrameTimestamp(Long timestamp) {
        this.firstFrameTimestamp = timestamp;
    }

    /**
     * Where the app's touches, traces, logs and network events are recorded.
     */
    public EventStore getEventStore() {
        return eventStore;
    }

    /**
     * The touch recorder, or null before the SDK has started it.
     */
    public TouchOverlayManager getTouchOverlayManager() {
        return touchOverlayManager;
    }

    public SystemGenerator getSystemGenerator() {
        return systemGenerator;
    }

    /**
     * True while the SDK itself puts touch events into the app's windows; the SDK here injects
     * none.
     */
    public boolean isInjectingEvents() {
        return false;
    }

    private static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
