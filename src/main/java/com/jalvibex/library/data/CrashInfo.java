/*
 * The Throwable constructor walks the cause chain, while FROM_JSON_CREATOR and toJsonObject read
 * and write the same keys for storage. Signatures are kept in chain order, so the outermost
 * exception comes first and the innermost cause last. The Throwable constructor leaves timestamp
 * at 0 and uuid null.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.crash.StackTraceGrouper;
import com.jalvibex.library.json.JsonCreator;
import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.util.Logger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A crash of the app: the thread it happened on, its exception and the causes of that, each with
 * its frames grouped by {@link StackTraceGrouper}, and one signature for each exception. A
 * signature is taken over the exception's class and its grouped frames, so the same fault gives
 * the same signature however deep a recursion went.
 */
public class CrashInfo implements JsonSerializable {
    private static final String TAG = CrashInfo.class.getSimpleName();

    /**
     * Thread, Exception and Uuid may be missing; Signatures, Timestamp and IsNdkCrash are read
     * with throwing getters, so create fails with a JSONException when any of them is absent.
     */
    public static final JsonCreator<CrashInfo> FROM_JSON_CREATOR = new JsonCreator<CrashInfo>() {
        @Override
        public CrashInfo create(JSONObject json) throws Exception {
            CrashInfo info = new CrashInfo();
            info.thread = json.optString("Thread", null);
            info.exception = json.has("Exception")
                    ? ExceptionInfo.FROM_JSON_CREATOR.create(json.getJSONObject("Exception")) : null;
            info.signatures.addAll(JsonUtils.toStringList(json.getJSONArray("Signatures")));
            info.timestamp = json.getLong("Timestamp");
            info.isNdkCrash = json.getBoolean("IsNdkCrash");
            info.uuid = json.optString("Uuid", null);
            return info;
        }
    };

    public String thread;
    public ExceptionInfo exception;
    public final ArrayList<String> signatures = new ArrayList<>();
    public long timestamp;
    public boolean isNdkCrash;
    public String uuid;

    public CrashInfo() {
    }

    public CrashInfo(Thread thread, Throwable ex, boolean isNdkCrash) {
        // thread must not be null, since its name is read at once.
        this.thread = thread.getName();
        this.isNdkCrash = isNdkCrash;

        // Compares by identity, so a Throwable whose equals is overridden cannot end the walk
        // early. The walk also stops at a cycle: for A caused by B caused by A, add fails on the
        // second A, giving two ExceptionInfos and two signatures.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        ExceptionInfo last = null;
        for (Throwable current = ex; current != null && seen.add(current); current = current.getCause()) {
            ExceptionInfo info = new ExceptionInfo(current);
            signatures.add(info.getSignature());

            // The first exception becomes the top one, and each later one is linked as the cause
            // of the one before, so the ExceptionInfo chain mirrors the Throwable chain.
            if (last == null) {
                exception = info;
            } else {
                last.cause = info;
            }
            last = info;
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("Thread", thread);
            // org.json drops a key put with a null value, so a missing exception leaves no
            // Exception key, which matches the has check on reading.
            obj.put("Exception", exception == null ? null : exception.toJsonObject());
            obj.put("Signatures", new JSONArray(signatures));
            obj.put("Timestamp", timestamp);
            obj.put("IsNdkCrash", isNdkCrash);
            obj.put("Uuid", uuid);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to convert crash to json.", e);
        }

        return obj;
    }

    /**
     * One exception of the crash: its class, message, grouped frames and the exception that
     * caused it.
     */
    public static class ExceptionInfo implements JsonSerializable {

        static final JsonCreator<ExceptionInfo> FROM_JSON_CREATOR = new JsonCreator<ExceptionInfo>() {
            @Override
            public ExceptionInfo create(JSONObject json) throws Exception {
                ExceptionInfo info = new ExceptionInfo();
                info.name = json.getString("Name");
                info.message = json.optString("Message", null);
                info.frames.addAll(JsonUtils.parseArray(json.getJSONArray("Frames"), FrameInfo.FROM_JSON_CREATOR));
                // Calls itself for each nested Cause, so the chain is rebuilt as deep as the JSON
                // nests.
                info.cause = json.has("Cause") ? create(json.getJSONObject("Cause")) : null;
                return info;
            }
        };

        public String name;
        public String message;
        public final ArrayList<FrameInfo> frames = new ArrayList<>();
        public ExceptionInfo cause;

        ExceptionInfo() {
        }

        ExceptionInfo(Throwable ex) {
            name = ex.getClass().getName();
            message = ex.getMessage();
            // frames is filled by StackTraceGrouper.group from the raw stack, so the signature and
            // the report both use the grouped frames.
            StackTraceGrouper.group(ex.getStackTrace(), frames);
        }

        /**
         * The hashed text is the class name followed by each grouped frame's trace on its own
         * line. The message, count and group are left out, so two crashes that differ only in
         * message or in repeat count get the same signature.
         */
        String getSignature() {
            StringBuilder text = new StringBuilder(name);
            for (FrameInfo frame : frames) {
                text.append('\n').append(frame.trace);
            }

            try {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8));
                // The sign argument 1 makes the 20-byte digest a positive number, and %040x pads
                // it to 40 hex digits. A digest starting with a zero byte still gives 40
                // characters, two of them leading zeros.
                return String.format("%040x", new BigInteger(1, digest));
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide SHA-1, so the checked exception is rethrown
                // unchecked.
                throw new IllegalStateException("No SHA-1 algorithm", e);
            }
        }

        @Override
        public JSONObject toJsonObject() {
            JSONObject obj = new JSONObject();

            try {
                obj.put("Name", name);
                obj.put("Message", message);
                obj.put("Frames", JsonUtils.toJsonArray(frames));
                obj.put("Cause", cause == null ? null : cause.toJsonObject());
            } catch (Exception e) {
                Logger.error(TAG, "Failed to convert exception to json.", e);
            }

            return obj;
        }
    }

    /**
     * One frame of a stack, or a frame repeated {@code count} times in a row. Frames of a block
     * that repeats share a {@code group} above 0.
     */
    public static class FrameInfo implements JsonSerializable {

        static final JsonCreator<FrameInfo> FROM_JSON_CREATOR = new JsonCreator<FrameInfo>() {
            @Override
            public FrameInfo create(JSONObject json) throws Exception {
                FrameInfo frame = new FrameInfo();
                frame.trace = json.getString("Trace");
                frame.count = json.getInt("Count");
                // Count and Group are required, so frame JSON without them makes create throw.
                frame.group = json.getInt("Group");
                return frame;
            }
        };

        public String trace;
        public int count;
        public int group;

        @Override
        public JSONObject toJsonObject() {
            JSONObject obj = new JSONObject();

            try {
                obj.put("Trace", trace);
                obj.put("Count", count);
                obj.put("Group", group);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to convert frame to json.", e);
            }

            return obj;
        }
    }
}
