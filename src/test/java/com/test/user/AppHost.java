package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.onesignal.OneSignal;
import com.jalvibex.library.JalvibexCore;
import com.test.user.utils.SessionManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import backend.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part for tests and the start example: the server stand-in on a free port (with
 * ridehub.server and the SDK's jalvibex.server pointing at it), the device's location and geocoder, a logged-in session, and
 * Android's part in running activities (each activity the app starts comes up in front, finished
 * ones go, handing their result back). waitFor lets the app run until a condition holds; texts
 * and clickText read and use the screen in front.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.AreaGeocoder.class)
public abstract class AppHost {

    public static final double[] LONDON = {51.5074, -0.1278};
    public static final double[] PARIS = {48.8566, 2.3522};

    protected Application app;
    protected StubServer server;
    /** Intents for other apps (mail, share...), in the order the app sent them. */
    protected final List<Intent> otherApps = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /** The request code each running activity was started with (-1: not for a result). */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        System.setProperty("ridehub.server", server.url());
        System.setProperty("jalvibex.server", server.url());
    }

    @After
    public void stopServer() {
        // The app's screen in front goes with the test: paused, it gives up its push events and timers,
        // which would otherwise reach it during the next tests.
        if (!running.isEmpty()) {
            running.get(running.size() - 1).pause();
        }
        server.stop();
        System.clearProperty("ridehub.server");
        System.clearProperty("jalvibex.server");
        // The app's process ends with the test: the SDK's core stops its threads, whose ANR watchdog
        // would go on watching a main thread that no longer runs.
        if (JalvibexCore.getInstance() != null) {
            JalvibexCore.getInstance().shutdown();
        }
    }

    /** A session of the stand-in's first user (phone 9876543210), as logging in makes it. */
    protected void logIn() {
        JsonObject user = server.store.byId("users", 1);
        synchronized (server.store) {
            server.store.tokens.put("token-1", 1);
        }
        SessionManager session = new SessionManager(app);
        session.setAccessToken("token-1");
        session.createLoginSession("1", user.get("name").getAsString(), user.get("email").getAsString(),
                user.get("phone").getAsString(), "null", user.get("signup_type").getAsString());
    }

    /** Grants the location permission and puts the device (GPS) at this point. */
    protected void placeDevice(double[] point) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point[0]);
        location.setLongitude(point[1]);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** Starts the activity as the launcher does. */
    protected <T extends Activity> T launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        running.add(controller);
        return controller.get();
    }

    /** Starts the activity with the intent another screen opens it with. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        running.add(controller);
        return controller.get();
    }

    protected Activity front() {
        return running.get(running.size() - 1).get();
    }

    /** Sets the default time zone to one in which the device's clock shows 23:30; returns the zone it replaces. */
    protected static TimeZone clockAtHalfPastEleven() {
        TimeZone zone = TimeZone.getDefault();
        int offset = (int) Math.floorMod(23 * 60 + 30 - System.currentTimeMillis() / 60000, 1440);
        TimeZone.setDefault(new SimpleTimeZone((offset > 720 ? offset - 1440 : offset) * 60000, "Evening"));
        return zone;
    }

    /** The picker dialog of that tag on the front screen, once it has its view. */
    protected DialogFragment picker(String tag) {
        waitFor(tag, () -> front().getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) front().getFragmentManager().findFragmentByTag(tag)).getView() != null);
        return (DialogFragment) front().getFragmentManager().findFragmentByTag(tag);
    }

    /** Picks that day in the date picker and gives the time picker it opens. */
    protected TimePickerDialog pickDay(DatePickerDialog date, Calendar day) {
        date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        return (TimePickerDialog) picker("Time Picker Dialog");
    }

    /**
     * Lets the app run (main looper, server replies, activities it starts) until the condition
     * holds, for at most 20 s.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            followActivities();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Waited in vain for " + what + "; " + front().getClass().getSimpleName() + " shows " + texts());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void followActivities() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            int requestCode = shadowOf(front()).getNextStartedActivityForResult().requestCode;
            if (intent.getComponent() == null) {
                otherApps.add(intent);
                continue;
            }
            ActivityController<? extends Activity> before = running.get(running.size() - 1);
            before.pause();
            try {
                running.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            requestCodes.put(front(), requestCode);
            before.stop();
        }
        for (int i = running.size() - 2; i >= 0; i--) {
            if (running.get(i).get().isFinishing()) {
                running.remove(i).destroy();
            }
        }
        // The one in front finishing brings back the one below, with its result if it was asked for one.
        while (running.size() > 1 && front().isFinishing()) {
            ActivityController<? extends Activity> done = running.remove(running.size() - 1);
            ActivityController<? extends Activity> back = running.get(running.size() - 1).restart();
            int requestCode = requestCodes.getOrDefault(done.get(), -1);
            if (requestCode >= 0) {
                shadowOf(back.get()).callOnActivityResult(requestCode, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            back.resume();
            done.pause().stop().destroy();
        }
    }

    /** Posts a form to the stand-in as the logged-in user, past the app's screens; returns the reply. */
    protected JsonObject post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer token-1");
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new JsonParser().parse(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Books a Mini from LONDON to Highbury for the logged-in user (checkout 1, booking 1), with the
     * promo code unless it is null; no driver has answered yet.
     */
    protected void bookAMiniToHighbury(String promoCode) throws Exception {
        String drop = "[{\"stop\":\"1\",\"drop_latitude\":\"51.55\",\"drop_longitude\":\"-0.1\",\"drop_location\":\"Highbury, London\",\"status\":\"1\"}]";
        assertDone(post("/public/api/user/checkout", "service_type=1&vehicle_type=1&area=1&package_id=&pick_up_locaion=Trafalgar+Square&pickup_latitude=" + LONDON[0]
                + "&pickup_longitude=" + LONDON[1] + "&number_of_rider=1&booking_type=1&drop_location=" + URLEncoder.encode(drop, "UTF-8")));
        if (promoCode != null) {
            assertDone(post("/public/api/user/checkout/apply-promo", "checkout_id=1&promo_code=" + promoCode));
        }
        assertDone(post("/public/api/user/confirm", "checkout=1"));
    }

    protected static void assertDone(JsonObject reply) {
        assertEquals(reply.toString(), "1", reply.get("result").getAsString());
    }

    /**
     * Acts as the driver of the booking through the stand-in's driver endpoint (step "accept"...,
     * "move" with fields such as "latitude=51.5"), then delivers the pushes it queued to the app, as
     * the push service does. Returns the reply.
     */
    protected JsonObject driver(String step, String bookingId, String... fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/driver/" + step).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("booking_id=" + bookingId + (fields.length == 0 ? "" : "&" + String.join("&", fields))).getBytes(StandardCharsets.UTF_8));
        JsonObject reply = new JsonParser().parse(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String text; (text = server.pushes.poll()) != null; ) {
            JsonObject push = new JsonParser().parse(text).getAsJsonObject();
            OneSignal.deliverNotification(push.get("title").getAsString(), push.get("body").getAsString(), new JSONObject(push.get("additionalData").toString()));
        }
        return reply;
    }

    /** The texts shown by the activity in front and its open dialog. */
    protected List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(front().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    protected boolean shows(String text) {
        for (String shown : texts()) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The picture that the stand-in hands out under this path shows in the image view, in place of its placeholder. */
    protected boolean showsPicture(int id, String path) {
        return server.served.containsKey("/public/" + path) && ((ImageView) front().findViewById(id)).getDrawable() instanceof GlideDrawable;
    }

    protected void type(int id, String text) {
        ((EditText) front().findViewById(id)).setText(text);
    }

    protected void click(int id) {
        front().findViewById(id).performClick();
    }

    /** Taps the text shown in front, i.e. its nearest clickable view. */
    protected void clickText(String text) {
        View view = find(front().getWindow().getDecorView(), text);
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            fail("Nothing to tap shows " + text);
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device's geocoder: the address of a known place within about 30 km, nothing elsewhere. */
    @Implements(Geocoder.class)
    public static class AreaGeocoder {
        private static final Object[][] PLACES = {
                {51.5080, -0.1281, "Trafalgar Square, London", "London"},
                {48.8606, 2.3376, "Rue de Rivoli, Paris", "Paris"}};

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Object[] place : PLACES) {
                if (Math.abs(latitude - (double) place[0]) < 0.3 && Math.abs(longitude - (double) place[1]) < 0.3) {
                    Address address = new Address(Locale.getDefault());
                    address.setAddressLine(0, (String) place[2]);
                    address.setLocality((String) place[3]);
                    found.add(address);
                }
            }
            return found;
        }
    }
}
