package com.jalvibex.library.events;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.recording.EventStore;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the values of the SDK's default system traces. The screen in front ("view"), the app's
 * state and the orientation go into the event store as they change. Free memory and storage, the
 * app's CPU use and the network are read each time the store opens a new file, which takes every
 * current value from here.
 */
public class SystemGenerator extends ActivityEventListener implements EventSource {
    private final Context context;
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private long lastCpuTimeMs = Process.getElapsedCpuTime();
    private long lastSampleTimeMs = SystemClock.elapsedRealtime();

    public SystemGenerator(Context context) {
        this.context = context;
    }

    /**
     * Takes the size the app's window was laid out in; a window wider than high is landscape.
     */
    public void updateScreenSize(int width, int height) {
        put("orientation", width > height ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        put("view", activity.getClass().getName());
        put("app_state", EventStore.AppState.Active.toString());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        put("app_state", EventStore.AppState.Paused.toString());
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        sample();

        HashMap<String, TraceEvent> events = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            events.put(entry.getKey(), new TraceEvent(entry.getValue()));
        }

        return events;
    }

    private void put(String name, Object value) {
        values.put(name, value);

        JalvibexCore core = JalvibexCore.getInstance();
        if (core != null) {
            core.getEventStore().putTrace(name, new TraceEvent(value));
        }
    }

    /**
     * Reads the values that change without telling: memory and storage in bytes, the app's CPU
     * use since the last reading in percent of one core, and the network's type ("none" when
     * offline, unknown without the permission to see it).
     */
    private synchronized void sample() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        values.put("ram_mem_system_free", memory.availMem);
        values.put("disk_mem_free", context.getFilesDir().getUsableSpace());

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdCard = Environment.getExternalStorageDirectory();
            values.put("sd_card_total", sdCard.getTotalSpace());
            values.put("sd_card_free", sdCard.getUsableSpace());
        }

        long cpuTimeMs = Process.getElapsedCpuTime();
        long timeMs = SystemClock.elapsedRealtime();
        if (timeMs > lastSampleTimeMs) {
            values.put("app_cpu", (cpuTimeMs - lastCpuTimeMs) * 100 / (timeMs - lastSampleTimeMs));
        }
        lastCpuTimeMs = cpuTimeMs;
        lastSampleTimeMs = timeMs;

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            values.put("network", network != null && network.isConnected() ? network.getTypeName() : "none");
        }
    }
}
