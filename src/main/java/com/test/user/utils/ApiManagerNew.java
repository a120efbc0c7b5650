package com.test.user.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts requests to the server on a background thread and reports back to one APIFETCHER on the
 * main thread: onAPIRunningState(0, tag) when a request starts, onAPIRunningState(1, tag) when it
 * ends, then onFetchComplete with the whole JSON body when its "result" is not 0 (callers such as
 * CHECK_DROP_AREA and SET_PAYMENT_OPTION read results other than 1 themselves) or, for the Google
 * web APIs, its "status" is "OK", else onFetchResultZero with its "message" (or the error's text).
 * The tag is handed back
 * as given, so one fetcher can tell its requests apart.
 * When the system property "ridehub.server" is set (e.g. "http://127.0.0.1:8080"), every request
 * goes to that host instead, keeping the URL's path and query.
 */
public class ApiManagerNew {

    public interface APIFETCHER {
        void onAPIRunningState(int state, String APINAME);

        void onFetchComplete(Object script, String APINAME);

        void onFetchResultZero(String script, String APINAME);
    }

    private static final String TAG = "ApiManagerNew";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private APIFETCHER apifetcher;

    /**
     * The context is not kept: requests need none.
     */
    public ApiManagerNew(APIFETCHER apifetcher, Context context) {
        this.apifetcher = apifetcher;
    }

    /**
     * Form fields with the session's access token. params may be null; null values are left out.
     */
    public void _post(String tag, String url, HashMap<String, String> params, SessionManager sessionManager) {
        request(tag, url, params, null, sessionManager.getAccessToken());
    }

    /**
     * Form fields without a token, for the calls made before the user has one (sign-up).
     */
    public void _post_with_secreteonly(String tag, String url, HashMap<String, String> params) {
        request(tag, url, params, null, null);
    }

    /**
     * Multipart form with the fields and one file part per entry, named by its key.
     */
    public void _post_image(String tag, String url, HashMap<String, String> params, HashMap<String, File> files, SessionManager sessionManager) {
        request(tag, url, params, files, sessionManager.getAccessToken());
    }

    private void request(final String tag, final String url, HashMap<String, String> fields, final HashMap<String, File> files, final String token) {
        // The fields are taken as they are now: callers such as TrackingActivity refill one map for
        // their next request while this one is still being sent.
        final HashMap<String, String> params = fields == null ? null : new HashMap<>(fields);
        onMain(new Runnable() {
            @Override
            public void run() {
                apifetcher.onAPIRunningState(0, tag);
            }
        });
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String message;
                try {
                    body = send(url, params, files, token);
                    JSONObject json = new JSONObject(body);
                    message = json.optString("message");
                    if (json.optString("result", "0").equals("0") && !json.optString("status").equals("OK")) {
                        body = null;
                    }
                } catch (Exception e) {
                    ApporioLog.logE(TAG, tag + " failed: " + e);
                    body = null;
                    message = "" + e.getMessage();
                }
                final String script = body;
                final String text = message;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        apifetcher.onAPIRunningState(1, tag);
                        if (script != null) {
                            apifetcher.onFetchComplete(script, tag);
                        } else {
                            apifetcher.onFetchResultZero(text, tag);
                        }
                    }
                });
            }
        });
    }

    /**
     * The URL on the "ridehub.server" host when that property is set, keeping the URL's path and
     * query; else the URL as given. The app's pictures (ServerGlideModule) go the same way.
     */
    public static String onServer(String url) throws Exception {
        URL target = new URL(url);
        String server = System.getProperty("ridehub.server");
        if (server != null && !server.equals("")) {
            target = new URL(server + target.getPath() + (target.getQuery() == null ? "" : "?" + target.getQuery()));
        }
        return target.toString();
    }

    private String send(String url, HashMap<String, String> params, HashMap<String, File> files, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(onServer(url)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (token != null && !token.equals("")) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (files == null) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() == null) continue;
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
            out.write(form.toString().getBytes("UTF-8"));
        } else {
            String boundary = UUID.randomUUID().toString();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getValue() == null) continue;
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            for (Map.Entry<String, File> entry : files.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + entry.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                copy(new FileInputStream(entry.getValue()), out);
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        OutputStream request = connection.getOutputStream();
        out.writeTo(request);
        request.close();
        InputStream reply = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (reply != null) copy(reply, body);
        connection.disconnect();
        return body.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
    }

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
