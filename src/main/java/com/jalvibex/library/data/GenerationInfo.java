package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.CreateIssueResponse;

/**
 * A report of one run of the app (its generation) on its way to the server: where it is kept and
 * the step its sending has reached. The steps run in the order of {@link State}.
 */
public class GenerationInfo {
    public final int Generation;
    public final StorageType storageType;
    public volatile State BundleState = State.FormBundle;
    public volatile CreateIssueResponse createIssueResponse;
    /**
     * When set, a failed upload is only logged and the report is done with all the same.
     */
    public boolean NotifyServerOnBundleUploadError;

    public GenerationInfo(int generation, StorageType storageType) {
        Generation = generation;
        this.storageType = storageType;
    }

    public enum State {
        SaveData,
        FormBundle,
        CreateIssue,
        UploadBundle,
        Cleanup,
        Complete;

        /**
         * True once nothing more goes to the server: the report was sent or dropped.
         */
        public static boolean isSendingFinished(State state) {
            return state == Cleanup || state == Complete;
        }
    }
}
