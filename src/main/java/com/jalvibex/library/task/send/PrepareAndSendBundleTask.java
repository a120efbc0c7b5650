/*
 * Turns each recorded generation into an uploaded report bundle by moving its GenerationInfo
 * through the states FormBundle, CreateIssue, UploadBundle, Cleanup and Complete, on the AsyncTask
 * background thread. For a generation in FormBundle, doInBackground merges the video fragments,
 * builds a CreateIssueRequest, writes the manifest and event files and archives them into one
 * bundle, then stores its MD5 and the request through FragmentStore. Next it makes sure a session
 * exists and calls uploadBundle, which creates the issue on the backend and then PUTs the bundle
 * to the endpoint the backend returns. Each state change is reported through the optional
 * SendListener, and errors for one generation are reported without stopping the loop.
 */
package com.jalvibex.library.task.send;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexUnityAdapter;
import com.jalvibex.library.RecordingConfig;
import com.jalvibex.library.SdkException;
import com.jalvibex.library.attachment.AttachmentUtils;
import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.events.recording.EventStore;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.send.SendListener;
import com.jalvibex.library.send.SendManager;
import com.jalvibex.library.serverapi.AmazonService;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.LoadStatus;
import com.jalvibex.library.serverapi.data.LogAttrs;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DateUtils;
import com.jalvibex.library.util.FileArchiver;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.video.FragmentMerger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;

import retrofit2.Response;

/**
 * Processes list of generations and send to the backend.
 *
 */
public class PrepareAndSendBundleTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

    private static final String TAG = PrepareAndSendBundleTask.class.getSimpleName();

    /**
     * Volatile because it is set from the caller's thread and read on the background thread; it
     * may be null, so every use checks it first.
     */
    private volatile SendListener sendListener;

    /**
     * When null, attachments are collected only on the Unity path in collectAttachments; otherwise
     * this provider supplies the custom attachments for each report.
     */
    private volatile ReportAttachmentsProvider attachmentsProvider;

    /**
     * Processed in list order; the task mutates each element's BundleState and createIssueResponse
     * in place, so callers see progress through the same objects.
     */
    private final List<GenerationInfo> generations;
    private final String appToken;
    /**
     * One merger shared by every generation in this task; it is used only from doInBackground, so
     * only the background thread touches it.
     */
    private final FragmentMerger videoMerger = new FragmentMerger();

    public PrepareAndSendBundleTask(final String appToken, final List<GenerationInfo> generations) {
        this.appToken = appToken;
        this.generations = generations;
    }

    /**
     * The field is read at each use, so a provider set after execute() still applies to
     * generations that have not reached attachment collection yet.
     */
    public void setAttachmentsProvider(final ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    /**
     * Read at each callback, so a listener set late only sees the events raised after it was
     * stored.
     */
    public void setSendListener(final SendListener sendListener) {
        this.sendListener = sendListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
        CreateIssueRequest requestToSend;
        // Overwritten by every failure and never reset, so a success after a failure still returns
        // that earlier failure.
        AsyncTaskResult result = null;
        // Kept across iterations so the session is set up at most once per task run unless an
        // earlier attempt came back empty.
        CreateSessionResponse createSessionResponse = null;
        for (final GenerationInfo generationInfo : generations) {
            SendBundleInfo sendBundleInfo = null;
            requestToSend = null;
            try {
                // SaveData means the generation's data is still being written, so it is left
                // untouched for a later run.
                if (generationInfo.BundleState == GenerationInfo.State.SaveData) {
                    //Skip not flushed
                    continue;
                }
                final JalvibexCore jalvibexCore = JalvibexCore.getInstance();
                final FragmentStore fragmentStore = jalvibexCore.getFragmentStore();
                if (generationInfo.BundleState == GenerationInfo.State.FormBundle) {
                    // Waiting on the pending flush makes sure the latest fragments and their video
                    // info are on disk before loadBundleInfo reads them.
                    final ScheduledFuture<?> fragmentsFuture = jalvibexCore.getFragmentStore().flushPending();
                    if (fragmentsFuture != null) {
                        fragmentsFuture.get();
                    }

                    sendBundleInfo = fragmentStore.loadBundleInfo(generationInfo.Generation, generationInfo.storageType);
                    // A native crash can leave the last fragment without an end time, so it is
                    // rebuilt from recorded events before merging relies on it.
                    if (sendBundleInfo.crashInfo != null && sendBundleInfo.crashInfo.isNdkCrash) {
                        restoreLastFragmentDuration(sendBundleInfo);
                    }
                    FragmentMerger.RecordingSegment recordingSegment = mergeVideo(sendBundleInfo, generationInfo);
                    // No segment means the report was dropped or could not be formed; the
                    // generation goes straight to Cleanup and no request is built for it.
                    if (recordingSegment == null) {
                        generationInfo.BundleState = GenerationInfo.State.Cleanup;
                        if (sendListener != null) sendListener.onStateChanged(generationInfo);
                    } else {
                        Logger.info(TAG, MessageFormat.format("MovieInfo with start timestamp {0}; end timestamp {1}", recordingSegment.startTimestamp, recordingSegment.endTimestamp), true);

                        // The request is built before the files are written because
                        // writeBundleMetadata fills in has_jalvibex_error on it.
                        requestToSend = buildIssueRequest(recordingSegment, sendBundleInfo);
                        // Must run before calculateBundleMd5 and saveIssueRequest: it writes and
                        // archives the bundle file the digest is taken over, and it sets
                        // has_jalvibex_error on the request that gets saved.
                        writeBundleMetadata(sendBundleInfo, recordingSegment, generationInfo.Generation, generationInfo.storageType, requestToSend);
                        requestToSend.bundle_md5 = calculateBundleMd5(generationInfo);

                        // Persisted so that a later run that finds this generation past FormBundle
                        // can reload the same request at the loadIssueRequest step below.
                        fragmentStore.saveIssueRequest(generationInfo.Generation, generationInfo.storageType, requestToSend);

                        final String videoFileName = jalvibexCore.getRecordingConfig().getVideoFileName();
                        fragmentStore.setVideoFileName(generationInfo.Generation, videoFileName);

                        generationInfo.BundleState = GenerationInfo.State.CreateIssue;
                        if (sendListener != null) sendListener.onStateChanged(generationInfo);
                    }
                }

                if (!GenerationInfo.State.isSendingFinished(generationInfo.BundleState)) {
                    // When the server is unreachable the generation keeps its state and an error
                    // is reported, so a later run picks it up at the same step.
                    if (jalvibexCore.getNetworkMonitor().getStatus(jalvibexCore.getServerUrl()) == NetworkStatus.NotReachable) {
                        if (sendListener != null) sendListener.onError(generationInfo, null, new SdkException("Network is unavailable")
                                .withType(SdkException.ErrorType.NetworkUnavailable));
                        continue;
                    }

                    //wait until SendFuture completes
                    if (createSessionResponse == null || createSessionResponse.result == null) {
                        // The session is only set up after the shared send future finishes;
                        // without one the whole run ends with false and the remaining generations
                        // are not visited.
                        final SendTask sendTask = SendManager.getInstance().getSendFuture();
                        if (sendTask == null) {
                            return new AsyncTaskResult<>(false);
                        }

                        sendTask.get();

                        // A null response or result reports this generation as failed and moves
                        // on; the next generation tries to set up the session again because the
                        // check above still fails.
                        createSessionResponse = jalvibexCore.getSessionManager().initSession();
                        if (createSessionResponse == null || createSessionResponse.result == null) {
                            if (sendListener != null)
                                sendListener.onError(generationInfo, null, new SdkException("Failed to initialize session.")
                                        .withType(SdkException.ErrorType.SessionNotInitialized));
                            continue;
                        }
                        // An invalid session stops the run for all remaining generations,
                        // returning false.
                        if (createSessionResponse.result.isInvalid) {
                            return new AsyncTaskResult<>(false);
                        }
                    }

                    if (requestToSend == null) {
                        //restore the request saved when the bundle was formed
                        requestToSend = fragmentStore.loadIssueRequest(generationInfo.Generation, generationInfo.storageType);
                    }
                    // Tokens are set on every attempt, including a reloaded request, so the
                    // request carries the access token of the current session rather than one that
                    // was saved earlier.
                    setTokens(requestToSend, createSessionResponse.result.access_token, appToken);

                    uploadBundle(requestToSend, generationInfo);
                }

                // Cleanup can be reached here in the same pass, from the FormBundle drop path or
                // after a finished upload.
                if (generationInfo.BundleState == GenerationInfo.State.Cleanup) {
                    // check if req was signaled to release
                    if (fragmentStore.isReleasable(generationInfo.Generation)) {
                        // The Complete state is only set when a listener is present; without one
                        // the generation stays in Cleanup.
                        if (sendListener != null) {
                            generationInfo.BundleState = GenerationInfo.State.Complete;
                            sendListener.onStateChanged(generationInfo);
                        }
                    }
                }
            } catch (Throwable error) {
                try {
                    result = handleError(error, generationInfo, sendBundleInfo);
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to process error", e);
                    // If reporting the error itself fails, the original error still becomes the
                    // task result.
                    result = new AsyncTaskResult<>(error);
                }
            }
        }

        if (result == null) {
            result = new AsyncTaskResult<>(true);
        }
        return result;
    }

    /**
     * Calculates duration for the last fragment if crash happens
     */
    private static void restoreLastFragmentDuration(final SendBundleInfo crashGeneration) throws IOException {
        ArrayList<String> remaining = crashGeneration.VideoInfo.getKeys();
        if (remaining.size() == 0) {
            return;
        }

        String lastVideoPath = pickLatestFragment(remaining);
        VideoInfoItem lastVideoInfo = crashGeneration.VideoInfo.get(lastVideoPath);
        if (lastVideoInfo == null) {
            Logger.warn(TAG, "Failed to restore duration because of null VideoInfoItem for fragment with path: " + lastVideoPath);
            return;
        }

        if (lastVideoInfo.DurationMs != null) {
            Logger.info(TAG, "Last fragment duration is already set for crash, no need to restore it", true);
            return;
        }

        EventStore eventStore = JalvibexCore.getInstance().getEventStore();
        long endTimestamp = eventStore.getLastTimestamp(Collections.singletonList(lastVideoPath));
        // An event time before the start would give a negative duration, so the fragment is left
        // without one instead.
        if (endTimestamp < lastVideoInfo.TimestampMs) {
            Logger.warn(TAG, MessageFormat.format("Restored end timestamp {0} that is smaller than start timestamp {1}", endTimestamp, lastVideoInfo.TimestampMs));
            return;
        }

        lastVideoInfo.setEndTimestamp(endTimestamp);
    }

    /**
     * Returns the path whose FragmentStore timestamp is largest; on a tie the earlier path in the
     * list wins because only a strictly greater value replaces it. For timestamps 100, 300, 300
     * the second path is returned. The list must not be empty, since index 0 is read first.
     */
    private static String pickLatestFragment(final List<String> remaining) {
        String latestFragment = remaining.get(0);
        for (int index = 1; index < remaining.size(); ++index) {
            String current = remaining.get(index);
            long currentTimestamp = FragmentStore.getFragmentTimestamp(current);
            if (currentTimestamp > FragmentStore.getFragmentTimestamp(latestFragment)) {
                latestFragment = current;
            }
        }

        return latestFragment;
    }

    /**
     * Chooses one of three outcomes: a null segment when the report is dropped, a segment formed
     * without video for unsupported devices, or a merged video, falling back to the fragment-only
     * form when merging throws. The caller treats null as a dropped report.
     */
    private FragmentMerger.RecordingSegment mergeVideo(final SendBundleInfo sendBundleInfo, final GenerationInfo generationInfo) {
        // Refreshes noVideoReason first because the branch below and the manifest's
        // no_video_reason depend on it.
        sendBundleInfo.updateNoVideoReason();

        // Reports other than crashes and errors are dropped when the disk memory level is critical.
        FragmentMerger.RecordingSegment recordingSegment = null;
        RecordingConfig recordingConfig = JalvibexCore.getInstance().getRecordingConfig();
        // The configured seconds are turned into milliseconds; a 10 s segment gives 10000.
        final long segmentDuration = 1000L * recordingConfig.getSegmentDurationSeconds();
        final FragmentStore fragmentStore = JalvibexCore.getInstance().getFragmentStore();
        final String videoPath = fragmentStore.getVideoPath(generationInfo.Generation, generationInfo.storageType);
        final String[] fragmentPaths = fragmentStore.getFragmentPaths(generationInfo.Generation, recordingConfig.getVideoFileName());
        boolean isCrashOrError = sendBundleInfo.type == Report.Type.Crash || sendBundleInfo.type == Report.Type.Error;
        // Crash and error reports never take this branch, so they are kept regardless of the disk
        // check; for other types the segment stays null and the report is dropped.
        if (!isCrashOrError && FragmentMerger.hasPlayableFragmentBeforeCritical(fragmentPaths, sendBundleInfo.VideoInfo)) {
            Log.w(Jalvibex.TAG, "Drop report because the level of disk memory is critical.");
            Logger.warn(TAG, "Drop report because the level of disk memory is critical.");
        } else if (sendBundleInfo.noVideoReason == NoVideoReason.UnsupportedDevice && sendBundleInfo.VideoInfo != null) {
            // Every fragment is marked as having no video so formRecording builds the segment from
            // timing data alone.
            for (final Map.Entry<String, VideoInfoItem> entry : sendBundleInfo.VideoInfo.getEntries()) {
                entry.getValue().HasVideo = false;
            }
            recordingSegment = videoMerger.formRecording(fragmentPaths, segmentDuration, sendBundleInfo.VideoInfo);
        } else {
            try {
                boolean isNdkCrash = sendBundleInfo.crashInfo != null && sendBundleInfo.crashInfo.isNdkCrash;
                recordingSegment = videoMerger.merge(fragmentPaths, videoPath, segmentDuration, sendBundleInfo.VideoInfo, isNdkCrash);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to perform VideoEditor.mergeAndTrimFromStart() method", e);
                recordingSegment = videoMerger.formRecording(fragmentPaths, segmentDuration, sendBundleInfo.VideoInfo);
            }
        }

        return recordingSegment;
    }

    /**
     * Reports the failure for this generation, along with any bundle info already loaded, and
     * wraps the error as the task result.
     */
    private AsyncTaskResult<Boolean> handleError(final Throwable error, final GenerationInfo generationInfo, final SendBundleInfo sendBundleInfo) {
        if (sendListener != null) {
            sendListener.onError(generationInfo, sendBundleInfo, error);
        }
        return new AsyncTaskResult<>(error);
    }

    /**
     * Streams the archived bundle through an MD5 digest and returns it Base64 encoded without line
     * breaks; the 16-byte digest becomes a 24-character string ending in "==". Returns null when
     * the algorithm is missing or the file cannot be read, and that null is stored as bundle_md5.
     */
    private static String calculateBundleMd5(GenerationInfo generationInfo) {
        final MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "No SHA-1 algorithm", e);
            return null;
        }

        final String bundlePath = JalvibexCore.getInstance().getFragmentStore()
                .getBundlePath(generationInfo.Generation, generationInfo.storageType);

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DigestInputStream dis = null;
        try {
            fis = new FileInputStream(bundlePath);
            bis = new BufferedInputStream(fis);
            dis = new DigestInputStream(bis, md5);

            // reading the stream feeds the digest
            byte[] buf = new byte[8192];
            while (dis.read(buf) != -1) ;
        } catch (IOException e) {
            Logger.error(TAG, "Message digest calculation failed", e);
            return null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        byte[] digest = md5.digest();
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * Runs up to two steps depending on the state: CreateIssue asks the backend for an issue and
     * an upload endpoint, and UploadBundle sends the bundle file there. A generation already in
     * UploadBundle from an earlier run skips the first step and reuses its stored
     * createIssueResponse.
     */
    private void uploadBundle(final CreateIssueRequest requestToSend, final GenerationInfo generationInfo) throws IOException, SdkException {
        final SendManager sendManager = SendManager.getInstance();
        final JalvibexService jalvibexService = sendManager.getRetrofit().create(JalvibexService.class);
        final FragmentStore fragmentStore = JalvibexCore.getInstance().getFragmentStore();
        final File bundle = new File(fragmentStore.getBundlePath(generationInfo.Generation, generationInfo.storageType));

        if (generationInfo.BundleState == GenerationInfo.State.CreateIssue) {
            // The size is taken from the archive on disk at send time, after writeBundleMetadata
            // has produced it.
            requestToSend.bundle_size = bundle.length();

            Response<CreateIssueResponse> createIssueResponse = jalvibexService.createIssue(requestToSend).execute();

            // The isSuccessful check comes first so the body is only read for successful
            // responses; any failure or error body is handed to handleErrorResponse.
            if (!createIssueResponse.isSuccessful() || !createIssueResponse.body().ok || createIssueResponse.body().error != null) {
                handleErrorResponse(generationInfo, requestToSend, createIssueResponse);
                return;
            }
            generationInfo.createIssueResponse = createIssueResponse.body();

            // With no endpoint the state stays CreateIssue, so a later run asks the backend again.
            if (StringUtils.isNullOrEmpty(generationInfo.createIssueResponse.result.endpoint)) {
                Logger.warn(TAG, "Endpoint is null or empty in response " + generationInfo.createIssueResponse);
                return;
            }

            Logger.info(TAG, "Endpoint for generation " + generationInfo.Generation + " is " + generationInfo.createIssueResponse.result.endpoint, true);

            generationInfo.BundleState = GenerationInfo.State.UploadBundle;
            if (sendListener != null) sendListener.onStateChanged(generationInfo);
        }

        if (generationInfo.BundleState == GenerationInfo.State.UploadBundle) {
            // A fresh client per upload allows modern TLS or plain HTTP and gives each phase of
            // the call 60 seconds.
            final OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            LoadStatus loadStatus;
            IOException error = null;
            AmazonService amazonService = new AmazonService();
            try {
                // Sends the bundle with an empty string argument and the stored MD5; a
                // non-successful response and an IOException both count as Failed, and only the
                // exception is kept as the error.
                if (amazonService.uploadBundle(
                        httpClient,
                        generationInfo.createIssueResponse.result.endpoint,
                        bundle,
                        "",
                        requestToSend.bundle_md5).isSuccessful()) {
                    loadStatus = LoadStatus.Completed;
                }
                else {
                    loadStatus = LoadStatus.Failed;
                }
            }
            catch (IOException e) {
                loadStatus = LoadStatus.Failed;
                error = e;
            }

            // When the server should not learn of a failed upload, the generation stays in
            // UploadBundle for a retry; otherwise the failure is only logged and the bundle is
            // treated as done.
            if (loadStatus == LoadStatus.Failed) {
                if (!generationInfo.NotifyServerOnBundleUploadError) {
                    // we stop here if we can't notify server about bundle status
                    if (sendListener != null) {
                        // The error passed here is null when the response was unsuccessful without
                        // an exception.
                        sendListener.onError(generationInfo, null, error);
                    }
                    return;
                }

                // log and continue
                Logger.error(TAG, "Loading to Amazon failed", error);
            }

            Logger.info(TAG, MessageFormat.format("Loaded bundleFile ( {0} B) for generation {1} to {2}", bundle.length(), generationInfo.Generation, generationInfo.createIssueResponse.result.endpoint), true);

            //Release the storage of the bundle
            fragmentStore.releaseStorage(generationInfo.storageType);

            generationInfo.BundleState = GenerationInfo.State.Cleanup;
            if (sendListener != null) sendListener.onStateChanged(generationInfo);
        }
    }

    /**
     * Acts on the backend error code: some codes mark the generation as handled and move it to
     * Cleanup, the session code clears the session and reports an error without changing state,
     * and an unknown code or a missing error object throws. The thrown SdkException reaches the
     * catch in doInBackground and is reported through handleError.
     */
    private void handleErrorResponse(GenerationInfo generationInfo, CreateIssueRequest requestToSend, Response<CreateIssueResponse> createIssueResponse) throws SdkException {
        final com.jalvibex.library.serverapi.data.Error error = createIssueResponse.body() != null ? createIssueResponse.body().error : null;

        boolean stateChanged = false;

        if (error == null) {
            throw new SdkException(buildErrorMessage(createIssueResponse, error));
        }

        switch (error.code) {
            // Handled without further action; the generation moves to Cleanup below.
            case 12003: {
                Logger.info(TAG, "Server asked not upload and drop the issue", true);
                stateChanged = true;
                break;
            }
            case 12004: {
                Logger.info(TAG, "Server asked not upload and drop the crash", true);
                // The request's signatures are stored before cleanup; this is the only branch that
                // reads the request.
                JalvibexCore.getInstance().getSignatureStore().addSignatures(requestToSend.signatures);
                stateChanged = true;
                break;
            }
            case 14002: {
                // The state stays CreateIssue, so this generation is retried once a new session
                // exists.
                JalvibexCore.getInstance().getSessionManager().setSession(null);

                if (sendListener != null) {
                    sendListener.onError(generationInfo, null, new SdkException("Session not found.")
                        .withType(SdkException.ErrorType.SessionNotInitialized));
                }
                break;
            }
            case 99098: {
                // Clears the shared send tasks and then moves this generation to Cleanup.
                SendTask.clearAll();
                stateChanged = true;
                break;
            }
            case 99099: {
                Logger.debug(TAG, "Server asked to kill SDK");
                // Shuts the SDK core down and still moves this generation to Cleanup.
                JalvibexCore.getInstance().shutdown();
                stateChanged = true;
                break;
            }
            default: {
                throw new SdkException(buildErrorMessage(createIssueResponse, error));
            }
        }

        if (stateChanged) {
            // The response is stored so later steps can see which error ended the generation.
            generationInfo.createIssueResponse = createIssueResponse.body();
            generationInfo.BundleState = GenerationInfo.State.Cleanup;
            if (sendListener != null) sendListener.onStateChanged(generationInfo);
        }
    }

    /**
     * Joins the error object and the raw error body into one message; for an error object E and
     * body B the result is "PrepareAndSendBundleTask failed with error: [E", a line separator,
     * "error body: B]". A body that cannot be read is left out.
     */
    private String buildErrorMessage(Response<?> createIssueResponse, com.jalvibex.library.serverapi.data.Error error) {
        StringBuilder errorBuilder = new StringBuilder();
        if (error != null) {
            errorBuilder.append(error).append(StringUtils.getLineSeparator());
        }
        try {
            if (createIssueResponse.errorBody() != null) {
                errorBuilder.append("error body: ").append(createIssueResponse.errorBody().string());
            }
        } catch (IOException e) {
            // ignore
        }

        return "PrepareAndSendBundleTask failed with error: [" + errorBuilder.toString() + "]";
    }

    private void setTokens(CreateIssueRequest requestToSend, String access_token, String app_token) {
        requestToSend.access_token = access_token;
        requestToSend.app_token = app_token;
    }

    /**
     * Starts from the bundle info's own request and sets the app token, creation time and
     * environment. created_on is the segment's end time; if that is 0 for a crash, the crash
     * timestamp is used, and if the value is still 0 the current time is used. A non-crash report
     * whose segment ends at 0 therefore gets the current time.
     */
    private CreateIssueRequest buildIssueRequest(FragmentMerger.RecordingSegment recordingSegment, SendBundleInfo sendBundleInfo) {
        CreateIssueRequest req = sendBundleInfo.toCreateIssueRequest();

        req.app_token = appToken;

        long createdOn = recordingSegment.endTimestamp;
        if (recordingSegment.endTimestamp == 0 && sendBundleInfo.type == Report.Type.Crash) {
            createdOn = sendBundleInfo.crashInfo.timestamp;
        }

        if (createdOn == 0) {
            createdOn = System.currentTimeMillis();
        }
        req.created_on = DateUtils.formatTimestamp(createdOn);

        req.environment = sendBundleInfo.environment;
        return req;
    }

    /**
     * Writes every file of the bundle and archives them into the single bundle file that
     * calculateBundleMd5 and uploadBundle read later. Attachments are collected first because the
     * manifest lists them; the event files are then written for the segment's fragment paths with
     * times relative to the segment start. The merged video, crash file and screenshot are added
     * only when present or applicable.
     */
    private void writeBundleMetadata(final SendBundleInfo sendBundleInfo, final FragmentMerger.RecordingSegment recordingSegment,
                                     int generation, final StorageType storageType, final CreateIssueRequest sendRequest) throws IOException {
        final FragmentStore fragmentStore = JalvibexCore.getInstance().getFragmentStore();
        final EventStore eventStore = JalvibexCore.getInstance().getEventStore();
        final List<FileArchiver.Entry> fileEntries = new ArrayList<>();
        final ArrayList<AttachmentUtils.PreparedAttachment> preparedAttachments = collectAttachments(sendBundleInfo, generation, storageType, fileEntries);
        // Checked once and reused, so the manifest listing and the archived files agree on whether
        // a screenshot is included.
        final boolean hasScreenshot = fragmentStore.hasScreenshot(generation, storageType);
        final Manifest manifest = buildManifest(sendBundleInfo, recordingSegment, preparedAttachments, hasScreenshot);

        final String manifestJson = JsonUtils.toJsonString(manifest.toJsonObject());
        FileUtils.write(new File(fragmentStore.getMetadataPath(generation, storageType)), manifestJson, Charset.defaultCharset(), false);

        final String touchesPath = fragmentStore.getTouchesPath(generation, storageType);
        eventStore.writeTouches(recordingSegment.paths, recordingSegment.startTimestamp, touchesPath);

        final String traceSysFilePath = fragmentStore.getSystemTracesPath(generation, storageType);
        eventStore.writeSystemTraces(recordingSegment.paths, recordingSegment.startTimestamp, traceSysFilePath);

        final String traceAppFilePath = fragmentStore.getUserTracesPath(generation, storageType);
        eventStore.writeUserTraces(recordingSegment.paths, recordingSegment.startTimestamp, traceAppFilePath);

        final String eventSysFilePath = fragmentStore.getSystemEventsPath(generation, storageType);
        eventStore.writeSystemEvents(recordingSegment.paths, recordingSegment.startTimestamp, eventSysFilePath);

        final String eventAppFilePath = fragmentStore.getUserEventsPath(generation, storageType);
        eventStore.writeUserEvents(recordingSegment.paths, recordingSegment.startTimestamp, eventAppFilePath);

        final String logFilePath = fragmentStore.getLogsPath(generation, storageType);
        eventStore.writeLogs(recordingSegment.paths, recordingSegment.startTimestamp, logFilePath);

        final String networkEventPath = fragmentStore.getNetworkEventsPath(generation, storageType);
        eventStore.writeNetworkEvents(recordingSegment.paths, recordingSegment.startTimestamp, networkEventPath);

        final String jalvibexErrorFilePath = fragmentStore.getInternalLogPath(generation, storageType);
        // Records on the request whether any internal log was written; the caller saves the
        // request after this, so the flag is persisted.
        sendRequest.has_jalvibex_error = eventStore.writeInternalLog(jalvibexErrorFilePath);

        // The nine fixed files are archived for every report, even when an event writer produced
        // little or nothing.
        fileEntries.addAll(CollectionUtils.toList(new FileArchiver.Entry[]{
                new FileArchiver.Entry(fragmentStore.getMetadataPath(generation, storageType)),
                new FileArchiver.Entry(touchesPath), new FileArchiver.Entry(traceSysFilePath),
                new FileArchiver.Entry(traceAppFilePath), new FileArchiver.Entry(eventSysFilePath),
                new FileArchiver.Entry(eventAppFilePath), new FileArchiver.Entry(logFilePath),
                new FileArchiver.Entry(jalvibexErrorFilePath), new FileArchiver.Entry(networkEventPath)
        }));

        // Only a complete recording has a merged video file; otherwise the manifest carries
        // no_video_reason instead.
        if (recordingSegment.complete) {
            fileEntries.add(new FileArchiver.Entry(fragmentStore.getVideoPath(generation, storageType)));
        }

        // Bug reports never get a crash file; other types get one only when crash info exists and
        // otherwise just log a warning.
        if (sendBundleInfo.type != Report.Type.Bug) {
            if (sendBundleInfo.crashInfo != null) {
                final String crashJson = JsonUtils.toJsonString(sendBundleInfo.crashInfo.toJsonObject());
                FileUtils.write(new File(fragmentStore.getCrashPath(generation, storageType)), crashJson, Charset.defaultCharset(), false);
                fileEntries.add(new FileArchiver.Entry(fragmentStore.getCrashPath(generation, storageType)));
            } else {
                Logger.warn(TAG, MessageFormat.format("sendBundleInfo.Type = {0}, but crash info is null", sendBundleInfo.type));
            }
        }

        if (hasScreenshot) {
            fileEntries.add(new FileArchiver.Entry(fragmentStore.getScreenshotPath(generation, storageType)));
        }

        // The archive is written to the bundle path last, after every listed file has been
        // written.
        FileArchiver.archive(fileEntries.toArray(new FileArchiver.Entry[fileEntries.size()]),
                fragmentStore.getBundlePath(generation, storageType)
        );
    }

    /**
     * Fetches custom attachments for the report, copies them into the generation's attachments
     * directory through AttachmentUtils.prepare, and appends their archive entries to fileEntries.
     * Returns null when no attachments are obtained, which the manifest builder treats as none.
     */
    private ArrayList<AttachmentUtils.PreparedAttachment> collectAttachments(final SendBundleInfo sendBundleInfo,
                                                                             int generation, final StorageType storageType,
                                                                             final List<FileArchiver.Entry> fileEntries) {
        ArrayList<AttachmentUtils.PreparedAttachment> preparedAttachments = null;
        final JalvibexCore jalvibexCore = JalvibexCore.getInstance();
        final String reportAttachmentsDirectory = jalvibexCore.getFragmentStore()
                .getAttachmentsPath(generation, storageType);

        final Report report = new Report(sendBundleInfo.type, sendBundleInfo.Severity);
        ArrayList<CustomAttachment> attachments = null;
        if (attachmentsProvider != null) {
            // The provider is called directly only when attachments are not marked async and
            // neither of the two named platforms is present; otherwise the internal adapter runs
            // it and the wait is capped at 30 seconds.
            if (!JalvibexInternalAdapter.areAttachmentsAsync() && !jalvibexCore.hasPlatform("react")
                    && !jalvibexCore.hasPlatform("cordova")) {
                attachments = attachmentsProvider.getAttachments(report);
            } else {
                final Future<ArrayList<CustomAttachment>> attachmentsFuture = JalvibexInternalAdapter.startGetAttachments(
                        report, reportAttachmentsDirectory, attachmentsProvider
                );
                if (attachmentsFuture != null) {
                    try {
                        // A timeout or failure is logged and leaves attachments null, so the
                        // report is still sent without them.
                        attachments = attachmentsFuture.get(30L, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        Logger.error(TAG, "attachmentsFuture failed", e);
                    }
                }
            }

        } else if (jalvibexCore.hasPlatform("unity")) {
            final Future<ArrayList<CustomAttachment>> attachmentsFuture = JalvibexUnityAdapter.startGetAttachments(
                    report, reportAttachmentsDirectory
            );
            if (attachmentsFuture != null) {
                try {
                    attachments = attachmentsFuture.get(30L, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Logger.error(TAG, "attachmentsFuture failed", e);
                }
            }
        }

        if (attachments != null) {
            Logger.debug(TAG, MessageFormat.format("Got {0} attachments", attachments.size(), true));
            preparedAttachments = AttachmentUtils.prepare(attachments, reportAttachmentsDirectory, "attachments");
            for (final AttachmentUtils.PreparedAttachment preparedAttachment : preparedAttachments) {
                fileEntries.add(preparedAttachment.entry);
            }
        }

        return preparedAttachments;
    }

    /**
     * Builds manifest version 1, listing streams in a fixed order: the video or a no-video reason,
     * the screenshot, the attachments, the eight event and log files, and the crash file. Each
     * filename matches a file archived by writeBundleMetadata, and the time values come from the
     * recording segment.
     */
    private Manifest buildManifest(SendBundleInfo sendBundleInfo, FragmentMerger.RecordingSegment recordingSegment,
                                   ArrayList<AttachmentUtils.PreparedAttachment> attachments, boolean hasScreenshot) {
        Manifest manifest = new Manifest();
        manifest.version = 1;
        manifest.id = sendBundleInfo.VideoInfo.getBundleId();
        manifest.files = new ArrayList<>();

        try {
            // If the user attributes cannot be serialized, attrs stays unset and the manifest is
            // still built.
            manifest.attrs = JsonUtils.toJsonObject(sendBundleInfo.UserAttributes);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to serialize user attributes", e);
        }

        RecordingConfig recordingConfig = JalvibexCore.getInstance().getRecordingConfig();
        if (recordingSegment.complete) {
            Stream videoStream = new Stream();
            videoStream.name = "Video";
            videoStream.type = Stream.Type.Video.toString();
            videoStream.video_attrs = recordingConfig.getVideoAttrs();
            videoStream.filename = FragmentStore.toVideoFileName(JalvibexCore.getInstance().getRecordingConfig().getVideoFileName());
            manifest.files.add(videoStream);
        } else {
            manifest.no_video_reason = sendBundleInfo.noVideoReason.toString();
            Logger.debug(TAG, "no_video_reason: " + manifest.no_video_reason);
        }

        if (hasScreenshot) {
            Stream screenshotStream = new Stream();
            screenshotStream.name = "Screenshot";
            screenshotStream.type = Stream.Type.Screenshot.toString();
            screenshotStream.filename = FragmentStore.getScreenshotFileName();
            screenshotStream.attrs = sendBundleInfo.screenshotAttrs;
            manifest.files.add(screenshotStream);
        }

        if (!CollectionUtils.isEmpty(attachments)) {
            for (int index = 0; index < attachments.size(); ++index) {
                AttachmentUtils.PreparedAttachment attachment = attachments.get(index);
                Stream attachmentStream = new Stream();
                attachmentStream.name = attachment.attachment.getName();
                attachmentStream.type = Stream.Type.CustomAttachment.toString();
                // Index-based fallback names are used when an attachment has no file name of its
                // own; the third attachment becomes attachment_2 inside its entry path.
                String fileNameIfMissing = MessageFormat.format("attachment_{0}", String.valueOf(index));
                attachmentStream.filename = FilenameUtils.concat(attachment.entry.path,
                        attachment.attachment.getFileName(fileNameIfMissing));
                manifest.files.add(attachmentStream);
            }
        }

        Stream touchesStream = new Stream();
        touchesStream.name = "Touches";
        touchesStream.type = Stream.Type.Touch.toString();
        touchesStream.filename = FragmentStore.getTouchesFileName();

        Stream sysTracesStream = new Stream();
        sysTracesStream.name = "System Traces";
        sysTracesStream.type = Stream.Type.Traces.toString();
        sysTracesStream.filename = FragmentStore.getSystemTracesFileName();

        Stream userTracesStream = new Stream();
        userTracesStream.name = "User Traces";
        userTracesStream.type = Stream.Type.Traces.toString();
        userTracesStream.filename = FragmentStore.getUserTracesFileName();

        Stream sysEventsStream = new Stream();
        sysEventsStream.name = "System Events";
        sysEventsStream.type = Stream.Type.Events.toString();
        sysEventsStream.filename = FragmentStore.getSystemEventsFileName();

        Stream userEventsStream = new Stream();
        userEventsStream.name = "User Events";
        userEventsStream.type = Stream.Type.Events.toString();
        userEventsStream.filename = FragmentStore.getUserEventsFileName();

        Stream logsStream = new Stream();
        logsStream.name = "Logs";
        logsStream.type = Stream.Type.Log.toString();
        logsStream.log_attrs = new LogAttrs().withFormat("logcat");
        logsStream.filename = FragmentStore.getLogsFileName();

        Stream jalvibexErrorStream = new Stream();
        jalvibexErrorStream.name = "Internal Logs";
        jalvibexErrorStream.type = Stream.Type.InternalLog.toString();
        jalvibexErrorStream.filename = FragmentStore.getInternalLogFileName();

        Stream networkEventsStream = new Stream();
        networkEventsStream.name = "Network Events";
        networkEventsStream.type = Stream.Type.Network.toString();
        networkEventsStream.filename = FragmentStore.getNetworkFileName();

        manifest.files.add(touchesStream);
        manifest.files.add(sysTracesStream);
        manifest.files.add(userTracesStream);
        manifest.files.add(sysEventsStream);
        manifest.files.add(userEventsStream);
        manifest.files.add(logsStream);
        manifest.files.add(jalvibexErrorStream);
        manifest.files.add(networkEventsStream);

        // Listed for every non-Bug report type, matching the check in writeBundleMetadata.
        if (sendBundleInfo.type != Report.Type.Bug) {
            Stream stream = new Stream();
            stream.name = "Crash";
            stream.type = Stream.Type.Crash.toString();
            stream.filename = FragmentStore.getCrashFileName();
            manifest.files.add(stream);
        }

        // The segment supplies the manifest's time values, the same start and end the event files
        // were written against.
        manifest.time = recordingSegment.toTimeStamps();

        return manifest;
    }
}
