package com.jalvibex.library.send;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.json.converter.JsonConverterFactory;
import com.jalvibex.library.task.send.PrepareAndSendBundleTask;
import com.jalvibex.library.task.send.SendTask;
import com.jalvibex.library.util.FileHelper;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Retrofit;

/**
 * Sends the reports the SDK keeps, one bundle per run (generation) and storage, through
 * {@link PrepareAndSendBundleTask}: when the SDK is launched and when the user sends a report. A
 * report that fails waits, at the step it reached, for the next send. A report sent or dropped is
 * deleted with its bundle, and once its run is over, with its run's recording.
 */
public class SendManager implements SendListener {
    private static final String TAG = SendManager.class.getSimpleName();

    /**
     * The reports on their way, by generation and storage.
     */
    private final Map<String, GenerationInfo> pending = new ConcurrentHashMap<>();
    private volatile ReportAttachmentsProvider attachmentsProvider;
    private Retrofit retrofit;
    private String retrofitUrl;

    /**
     * The running SDK's.
     */
    public static SendManager getInstance() {
        return JalvibexCore.getInstance().getSendManager();
    }

    public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    /**
     * Finds the kept reports on the SDK's executor, after the work queued there before (reports
     * of native crashes, event writes), and sends them on the SDK's sending thread.
     */
    public void send() {
        final JalvibexCore core = JalvibexCore.getInstance();
        core.getExecutor().execute(new SendTask(new Callable<List<GenerationInfo>>() {
            @Override
            public List<GenerationInfo> call() {
                List<GenerationInfo> generations = collect(core);
                PrepareAndSendBundleTask task = new PrepareAndSendBundleTask(core.getAppToken(), generations);
                task.setSendListener(SendManager.this);
                task.setAttachmentsProvider(attachmentsProvider);
                task.executeOnExecutor(core.getSendExecutor());
                return generations;
            }
        }));
    }

    /**
     * The SDK's server through Retrofit, at the address the SDK's settings give now.
     */
    public synchronized Retrofit getRetrofit() {
        String url = JalvibexCore.getInstance().getServerUrl();
        if (retrofit == null || !url.equals(retrofitUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url.endsWith("/") ? url : url + "/")
                    .addConverterFactory(JsonConverterFactory.create())
                    .build();
            retrofitUrl = url;
        }
        return retrofit;
    }

    public SendTask getSendFuture() {
        return SendTask.getLatest();
    }

    @Override
    public void onStateChanged(GenerationInfo generationInfo) {
        JalvibexCore core = JalvibexCore.getInstance();
        if (generationInfo.BundleState == GenerationInfo.State.Cleanup) {
            File report = core.getStorage().getReport(generationInfo.Generation, generationInfo.storageType);
            if (report != null) {
                FileHelper.deleteFile(report);
            }
            core.getFragmentStore().removeBundle(generationInfo.Generation, generationInfo.storageType);
            pending.remove(generationInfo.Generation + "_" + generationInfo.storageType);
        } else if (generationInfo.BundleState == GenerationInfo.State.Complete) {
            core.getFragmentStore().removeGeneration(generationInfo.Generation);
        }
    }

    @Override
    public void onError(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable error) {
        Logger.error(TAG, "Report of generation " + generationInfo.Generation + " waits at " + generationInfo.BundleState, error);
    }

    /**
     * The reports kept, one for each generation and storage, those already on their way as they
     * are; the reports' files are named "generation_storage type_...".
     */
    private List<GenerationInfo> collect(JalvibexCore core) {
        List<GenerationInfo> generations = new ArrayList<>();
        File[] reports = new File(core.getStorage().getReportsDirectory()).listFiles();
        if (reports == null) {
            return generations;
        }

        Arrays.sort(reports);
        for (File report : reports) {
            String[] parts = report.getName().split("_");
            String key = parts[0] + "_" + (parts.length > 1 ? parts[1] : "");
            GenerationInfo generationInfo = pending.get(key);
            if (generationInfo == null) {
                try {
                    generationInfo = new GenerationInfo(Integer.parseInt(parts[0]), StorageType.valueOf(parts[1]));
                } catch (RuntimeException e) {
                    Logger.warn(TAG, "Not a report: " + report.getName());
                    continue;
                }
                pending.put(key, generationInfo);
            }
            if (!generations.contains(generationInfo)) {
                generations.add(generationInfo);
            }
        }
        return generations;
    }
}
