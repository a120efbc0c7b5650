/*
 * Tests that the SDK instruments WebViews, whether in an activity's layout or added later.
 * Instrumentation turns on JavaScript, adds the two JS listener interfaces and installs a client
 * whose page callbacks, like the page's AJAX reports, become network events of the current
 * recording fragment. Before each test, launch starts the SDK on the test application; after it,
 * shutdown stops the core. Each test opens a fragment with newFragment and drives the WebView
 * through Robolectric's shadow. It then reads the events back with networkEvents, which writes
 * them to a JSON file and parses it.
 */
package com.jalvibex.library.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.network.ajax.AjaxNetworkMonitor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewInstrumentorTest {

    /**
     * A host screen that shows a help page in a WebView.
     */
    public static class HelpActivity extends Activity {
        /**
         * Kept so tests can reach the container and the WebView that onCreate builds.
         */
        FrameLayout root;
        WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            root = new FrameLayout(this);
            webView = new WebView(this);
            root.addView(webView);
            setContentView(root);
        }
    }

    private JalvibexCore core;

    @Before
    public void launch() {
        Jalvibex.launch((Application) RuntimeEnvironment.getApplication(), "test-token");
        core = JalvibexCore.getInstance();
    }

    @After
    public void shutdown() {
        // Stops the core started in launch so its threads do not run on into the next test.
        core.shutdown();
    }

    @Test
    public void webViewOfAnActivityIsInstrumentedAndItsPageLoadRecorded() throws Exception {
        // Opened before the activity so the page load's events fall into this fragment.
        String fragment = newFragment();
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView webView = activity.webView;
        ShadowWebView shadow = shadowOf(webView);

        // setup alone has to leave the WebView instrumented; the test does not touch it first.
        assertTrue(WebViewInstrumentor.isAttached(webView));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadow.getJavascriptInterface("JalvibexJsListener"));
        assertTrue(shadow.getJavascriptInterface("JalvibexNetworkJsListener") instanceof AjaxNetworkMonitor);

        // The engine's part: the page loads and its client hears of it.
        shadow.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("https://www.ridehub.example/help");
        shadowOf(Looper.getMainLooper()).idle();

        // The page has no SDK script yet, so both scripts are put in.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        String script = shadow.getLastEvaluatedJavascript();
        assertTrue(script.contains("var MAX_BODY_DATA_LENGTH = 10240;"));
        assertTrue(script.contains("window.JalvibexNetworkJsListener.onAjaxNetworkEvent("));
        assertTrue(script.contains("window.jalvibex.updateCurrentHiddenViews = function"));
        // The injected script ends by setting the marker that a later check would find.
        assertTrue(script.endsWith("window.jalvibexIsExist = 1; })()"));

        // The page's script reports an AJAX call.
        AjaxNetworkMonitor ajax = (AjaxNetworkMonitor) shadow.getJavascriptInterface("JalvibexNetworkJsListener");
        ajax.onAjaxNetworkEvent("{\"id\":\"ajax-1\",\"type\":\"Complete\",\"url\":\"https://www.ridehub.example/api/faq\",\"method\":\"GET\",\"status\":200,\"body\":\"[]\"}");

        // Events are read in order: the page load's Before and Complete, then the AJAX call.
        JSONArray events = networkEvents(fragment);
        assertEquals(3, events.length());
        JSONObject before = events.getJSONObject(0);
        JSONObject complete = events.getJSONObject(1);
        assertEquals("Before", before.getString("type"));
        assertEquals("Complete", complete.getString("type"));
        // Both steps of the page load share one generated id.
        assertEquals(before.getString("id"), complete.getString("id"));
        assertEquals("https://www.ridehub.example/help", complete.getString("url"));
        JSONObject call = events.getJSONObject(2);
        assertEquals("ajax-1", call.getString("id"));
        assertEquals(200, call.getInt("status"));
        assertEquals("[]", call.getString("body"));
    }

    @Test
    public void webViewsShownLaterAndFailedLoadsAreFollowed() throws Exception {
        String fragment = newFragment();
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).create();
        HelpActivity activity = controller.get();
        final List<View> heardByHost = new ArrayList<>();
        // The host's own listener, set before the screen shows, checks that instrumentation leaves
        // it working.
        activity.root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                heardByHost.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        controller.start().resume().visible();

        // A WebView put on screen later is instrumented, and the host still hears of it.
        WebView later = new WebView(activity);
        activity.root.addView(later, new FrameLayout.LayoutParams(200, 100));
        assertTrue(WebViewInstrumentor.isAttached(later));
        // Exactly one child, the new WebView, reached the host's listener.
        assertEquals(Arrays.<View>asList(later), heardByHost);

        // A failed load is recorded as the request's last step, with its error.
        WebViewClient client = shadowOf(later).getWebViewClient();
        // Starting the load records its Before event at index 0.
        client.onPageStarted(later, "https://www.ridehub.example/offline", null);
        client.onReceivedError(later, request("https://www.ridehub.example/offline"), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        // Index 1 is the step that closes the request started above.
        JSONObject failed = networkEvents(fragment).getJSONObject(1);
        assertEquals("Complete", failed.getString("type"));
        // On failure the status field carries the WebView error code, not an HTTP status.
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, failed.getInt("status"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", failed.getString("error"));
    }

    /**
     * A main-frame GET with no headers, enough for onReceivedError.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private String newFragment() {
        long start = System.currentTimeMillis();
        // A path in the app's cache directory, named by the start time in milliseconds.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fragments/" + start + ".mp4").getPath();
        core.getEventStore().onNewFragment(path, start, true);
        return path;
    }

    private JSONArray networkEvents(String fragment) throws Exception {
        // Submits an empty task to the core's executor and waits up to 5 s for it, so event work
        // queued ahead of it has had its turn before the events are written out.
        core.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
        File result = new File(RuntimeEnvironment.getApplication().getCacheDir(), "network.json");
        // The screen recording opens fragments of its own once the activity is in front.
        List<String> fragments = new ArrayList<>(Collections.singletonList(fragment));
        // Adds the current generation's fragments from the fragment store, so events filed under
        // the recording's own fragments are read too.
        fragments.addAll(Arrays.asList(core.getFragmentStore().getFragmentPaths(core.getRecordingConfig().getGeneration(), null)));
        // Writes the events of these fragments, from index 0, to network.json, then reads back its
        // events array.
        core.getEventStore().writeNetworkEvents(fragments, 0, result.getPath());
        return new JSONObject(FileUtils.readFileToString(result, StandardCharsets.UTF_8)).getJSONArray("events");
    }
}
