/*
 * Tests which screen regions the view-state tracker reports for masking in a recording snapshot.
 * Most tests build a screen, either the host's login activity or FormActivity through start, and
 * register focus, watched fields or excluded rects with the core's tracker. They then let the main
 * looper run and call snapshot for the last 150 ms, comparing the returned rects with the views'
 * on-screen bounds. Other tests cover reading secure views from a layout parser,
 * TimedRect.collectRects on its own, and WebViewTracker turning page element rects into screen
 * rects. The capturer installed in sdk reads capturing on every isActive call, so a test can
 * switch it on before starting a screen.
 */
package com.jalvibex.library.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalvibex.library.BaseFrameCapturer;
import com.jalvibex.library.JalvibexCore;
import com.test.user.AppHost;
import com.test.user.R;
import com.test.user.activities.LoginActivity;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

/**
 * Extends AppHost for its test runner, stub server and the helpers launch, type and front; start
 * builds FormActivity directly and keeps it in activity, outside AppHost's list of running
 * screens.
 */
public class ViewStateTrackerTest extends AppHost {

    /**
     * A sign-in form: a name field, an address field (URI input) and a password field.
     */
    public static class FormActivity extends Activity {
        /**
         * Set in onCreate and kept so tests can focus, watch and measure each field.
         */
        EditText name;
        EditText address;
        EditText password;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout form = new LinearLayout(this);
            form.setOrientation(LinearLayout.VERTICAL);
            name = new EditText(this);
            address = new EditText(this);
            // The rules test expects this field masked, as it does for the plain name field.
            address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            password = new EditText(this);
            // The rules test expects this field left unmasked while its text is unchanged.
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            form.addView(name);
            form.addView(address);
            form.addView(password);
            setContentView(form);
        }

        /**
         * The parser of a layout file, handed out for any layout id while set.
         */
        XmlResourceParser layout;

        /**
         * With layout null the real resources come back. Otherwise a Resources over the same
         * assets, metrics and configuration is returned, and its getLayout ignores the id and
         * hands out that parser, so a layout read through this activity reads the test's text.
         */
        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            if (layout == null) {
                return resources;
            }
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public XmlResourceParser getLayout(int id) {
                    return layout;
                }
            };
        }
    }

    /**
     * Reads the layout file's text as the resources' parser reads a compiled one, ids as "@" and
     * the number; once closed it reads no further. Its closings are counted.
     */
    private static XmlResourceParser layoutParser(String views, int[] closed) throws Exception {
        // The views are wrapped in a root LinearLayout that declares the android and app
        // namespaces, so attributes such as app:jalvibex_secure resolve.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                + "xmlns:app=\"http://schemas.android.com/apk/res-auto\">" + views + "</LinearLayout>"));
        // Calls other than close are invoked on the pull parser; close is counted, not forwarded,
        // and every later call throws. The test therefore sees how often the parser was closed,
        // and fails if it is read after closing.
        return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(), new Class<?>[] {XmlResourceParser.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("close")) {
                        closed[0]++;
                        return null;
                    }
                    if (closed[0] > 0) {
                        throw new IllegalStateException("Parser closed");
                    }
                    return method.invoke(parser, args);
                });
    }

    private JalvibexCore core;
    private ViewStateTracker tracker;
    private FormActivity activity;
    /**
     * Read on each isActive call, so changing it mid-test changes what the tracker sees without
     * installing a new capturer.
     */
    private boolean capturing;

    @Before
    public void sdk() {
        // The app's Application launched the SDK.
        core = JalvibexCore.getInstance();
        // The screen capture of a later issue is the engine; here one stands idle.
        core.setFrameCapturer(new BaseFrameCapturer(null, null, null) {
            @Override
            public boolean isActive() {
                return capturing;
            }
        });
        // The tracker belongs to the core, so excluded rects and watched views added in one place
        // are seen by every snapshot.
        tracker = core.getViewStateTracker();
    }

    /**
     * The window's height is set and pinned to the top after create, when the window exists, and
     * before visible, so the first layout of the decor uses that size. Idling the looper
     * afterwards lets layout and posted work run. The controller is returned so a test can pause
     * or stop the screen.
     */
    private ActivityController<FormActivity> start(int windowHeight) {
        ActivityController<FormActivity> controller = Robolectric.buildActivity(FormActivity.class).create();
        activity = controller.get();
        activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, windowHeight);
        activity.getWindow().setGravity(Gravity.TOP);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void passwordFieldOfTheLoginScreenAndExcludedRectAreMasked() {
        launch(LoginActivity.class);
        type(R.id.password_edt, "secret123");
        View password = front().findViewById(R.id.password_edt);
        // Focus is what the tracker follows for this field.
        password.requestFocus();
        Rect excluded = new Rect(0, 400, 100, 450);
        tracker.addExcludedRect(excluded);
        // Lets work posted by the focus change and the new rect run before the snapshot.
        shadowOf(Looper.getMainLooper()).idle();

        PrivacyRegions regions = snapshot();

        assertEquals(PrivacyResult.Rects, regions.result);
        // One reported rect must hold the whole field; covers does not join rects.
        assertTrue(covers(regions.rects, screenRect(password)));
        // The excluded rect comes back unchanged as one of the values.
        assertTrue(values(regions.rects).contains(excluded));
    }

    @Test
    public void windowSharingTheScreenMasksTheOtherApp() {
        // Screen size from the device info provider, used to predict the masked part.
        int width = core.getDeviceInfoProvider().getScreenWidth(null);
        int height = core.getDeviceInfoProvider().getScreenMetrics(null).heightPixels;
        // Set before start so the capturer is active when the window appears.
        capturing = true;
        // The app's window takes the top half of the screen; the core tracks its decor.
        start(height / 2);

        PrivacyRegions regions = snapshot();

        assertEquals(PrivacyResult.Rects, regions.result);
        // On a screen 800 high the window spans 0 to 400, so the rect (0, 400, width, 800) masks
        // the rest.
        assertTrue(values(regions.rects).contains(new Rect(0, height / 2, width, height)));
    }

    @Test
    public void rulesChooseWhichFieldsAreMasked() {
        start(ViewGroup.LayoutParams.MATCH_PARENT);
        activity.name.requestFocus();
        tracker.watchView(activity.address, false);
        tracker.watchView(activity.password, false);
        // Edges below 0 are raised to it; a rect of negative height is refused.
        tracker.addExcludedRect(new Rect(-20, 430, 50, 460));
        // Top 300 lies below bottom 200.
        tracker.addExcludedRect(new Rect(0, 300, 50, 200));
        shadowOf(Looper.getMainLooper()).idle();

        PrivacyRegions regions = snapshot();

        // An unchanged password field shows only dots and is left; any other field is masked, a
        // URI field too, whose variation shares its bits with the numeric password's.
        assertTrue(covers(regions.rects, screenRect(activity.address)));
        // No masked rect may touch the password field at all.
        assertFalse(intersects(regions.rects, screenRect(activity.password)));
        // Only the first rect is kept, its left raised from -20 to 0; the second was refused.
        assertEquals(Arrays.asList(new Rect(0, 430, 50, 460)), tracker.getExcludedRects());

        // A field stays masked for the period after it loses focus.
        activity.password.requestFocus();
        // No looper idle runs between the focus changes and the snapshot, so the password field
        // lost focus well within the snapshot's 150 ms.
        activity.name.requestFocus();
        assertTrue(covers(snapshot().rects, screenRect(activity.password)));

        // An excluded rect over the whole display masks the whole screen.
        tracker.addExcludedRect(new Rect(0, 0, 10000, 10000));
        PrivacyRegions whole = snapshot();
        assertEquals(PrivacyResult.WholeScreen, whole.result);
    }

    @Test
    public void everySecureViewOfALayoutIsWatched() throws Exception {
        start(ViewGroup.LayoutParams.MATCH_PARENT);
        View form = (View) activity.name.getParent();
        // Ids 1 and 2 match the "@1" and "@2" that the layout text uses for the name field and its
        // parent.
        activity.name.setId(1);
        form.setId(2);
        int[] closed = new int[1];
        activity.layout = layoutParser("<EditText android:id=\"@1\" app:jalvibex_secure=\"true\"/>"
                + "<LinearLayout android:id=\"@2\" app:jalvibex_secure=\"true\"/>", closed);

        // The layout id is only passed along, since the activity's getLayout ignores it and
        // returns the test parser.
        assertTrue(tracker.markSecureViewsFromLayout(R.layout.activity_login, activity));
        // The tracker closed the parser exactly once and did not read it after that.
        assertEquals(1, closed[0]);
        // The flagged container is masked as a whole, name, address and password fields included.
        assertTrue(covers(snapshot().rects, screenRect(form)));
    }

    @Test
    public void snapshotIsBuiltWhileNoActivityIsInFront() {
        // Paused and stopped, the form is no longer in front, though its views stay laid out.
        start(ViewGroup.LayoutParams.MATCH_PARENT).pause().stop();

        assertNull(core.getCurrentContext());
        // The address field, never watched in this test, still lies inside a masked rect.
        assertTrue(covers(snapshot().rects, screenRect(activity.address)));
    }

    @Test
    public void periodRotationAndScreenChooseTheRectsOfAHistory() {
        // The TimedRect arguments are time, rect and rotation. Each rect here is 50 high, and
        // offScreen sits at x 4000.
        TimedRect before = new TimedRect(1000, new Rect(0, 0, 100, 50), 0);
        TimedRect during = new TimedRect(2000, new Rect(0, 60, 100, 110), 0);
        TimedRect offScreen = new TimedRect(3000, new Rect(4000, 0, 4100, 50), 0);
        TimedRect newest = new TimedRect(4000, new Rect(0, 120, 100, 170), 0);
        List<TimedRect> history = Arrays.asList(before, during, offScreen, newest);
        List<TimedRect> result = new ArrayList<>();

        // Held during [2500, 2600]: "during" (until 3000) and the newest, which holds until now.
        assertEquals(PrivacyResult.Rects, TimedRect.collectRects(history, null, null, 2500, 2600, 0, result));
        // The result lists the newest rect first.
        assertEquals(Arrays.asList(newest, during), result);

        // Rects measured in another rotation are not taken.
        result.clear();
        TimedRect.collectRects(history, null, null, 2500, 2600, 1, result);
        assertTrue(result.isEmpty());

        // A window sharing the screen from the right or bottom masks the whole screen; from the
        // left, rects are clipped to it.
        int width = core.getDeviceInfoProvider().getScreenWidth(null);
        int height = core.getDeviceInfoProvider().getScreenMetrics(null).heightPixels;
        // A window over the right half of the screen gives WholeScreen.
        assertEquals(PrivacyResult.WholeScreen, TimedRect.collectRects(history, null, new Rect(width / 2, 0, width, height), 2500, 2600, 0, result));
        // Needed because the call above may have added rects to result.
        result.clear();
        // With a window from x 50 to half the width, newest's left edge of 0 is moved to 50 and
        // marked clipped.
        TimedRect.collectRects(Arrays.asList(newest), null, new Rect(50, 0, width / 2, height), 2500, 2600, 0, result);
        assertEquals(50, result.get(0).value.left);
        assertTrue(result.get(0).clippedLeft);
        assertNull(result.get(0).topPadding);
    }

    @Test
    public void pageElementsAreMaskedWhereTheWebViewShowsThem() {
        start(ViewGroup.LayoutParams.MATCH_PARENT);
        View page = new View(activity);
        // The plain View stands for the WebView, giving the tracker a scroll position.
        WebViewTracker web = new WebViewTracker(null, null, page);
        // The WebView's screen rect, (20, 100, 220, 300), which the page rects are placed in and
        // clipped to.
        web.addRectIfChanged(System.currentTimeMillis(), new Rect(20, 100, 220, 300), 0);
        // Scrolls the page 10 pixels down, moving page elements 10 up on screen.
        page.scrollTo(0, 10);

        // Page CSS pixels times the density (1 here), less the scroll, kept within the WebView.
        web.getJsCallback().onViewsUpdated("[{\"type\":\"input\",\"rect\":{\"left\":10,\"top\":20,\"right\":60,\"bottom\":40}},"
                + "{\"type\":\"div\",\"rect\":{\"left\":0,\"top\":80,\"right\":1000,\"bottom\":250}}]");

        // The input (10, 20, 60, 40) is moved by the WebView's (20, 100) and up by the scroll of
        // 10, giving (30, 110, 80, 130). The div (0, 80, 1000, 250) becomes (20, 170, 1020, 340),
        // and clipping to the WebView gives (20, 170, 220, 300).
        assertEquals(Arrays.asList(new Rect(30, 110, 80, 130), new Rect(20, 170, 220, 300)), values(web.getRectHistory()));
    }

    private PrivacyRegions snapshot() {
        long now = System.currentTimeMillis();
        // The period is the last 150 ms up to now, at the device's current rotation.
        return tracker.buildRecordingSnapshot(now - 150, now, core.getDeviceInfoProvider().getRotation(null), true);
    }

    /**
     * Bounds in screen coordinates, comparable with the tracker's rects.
     */
    private static Rect screenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    private static List<Rect> values(List<TimedRect> rects) {
        List<Rect> result = new ArrayList<>();

        for (TimedRect rect : rects) {
            result.add(rect.value);
        }

        return result;
    }

    /**
     * True only if a single rect holds the whole of the given rect; a view split over two rects
     * gives false.
     */
    private static boolean covers(List<TimedRect> rects, Rect rect) {
        for (Rect value : values(rects)) {
            if (value.contains(rect)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True if any rect shares area with the given one.
     */
    private static boolean intersects(List<TimedRect> rects, Rect rect) {
        for (Rect value : values(rects)) {
            if (Rect.intersects(value, rect)) {
                return true;
            }
        }

        return false;
    }
}
