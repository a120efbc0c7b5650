/*
 * Robolectric tests of the rider's home screen. They cover the map centred on the pickup, the
 * services and vehicles listed, driver markers refreshed by polling, services reloaded when the
 * map moves to another city, and the screen surviving recreation. They also cover the language
 * change, issue reporting by e-mail and logging out. The class installs WatchedGeocoder as
 * Robolectric's Geocoder shadow, so every address lookup records whether it ran on the main
 * thread. That flag is static, so the setup clears it before each test.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.test.user.activities.LoginActivity;
import com.test.user.activities.MainActivity;
import com.test.user.activities.SplashActivity;
import com.test.user.utils.SessionManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shadow replaces Geocoder for every test in this class.
 */
@Config(shadows = HomeTest.WatchedGeocoder.class)
public class HomeTest extends AppHost {

    @Before
    public void loggedInInLondon() {
        // The flag is static and would otherwise carry a true value from one test into the next.
        WatchedGeocoder.askedOnMainThread = false;
        logIn();
        placeDevice(LONDON);
    }

    private MainActivity home() {
        launch(SplashActivity.class);
        // Waits for the Normal tab as well as the Mini vehicle, so both the services and their
        // vehicles have loaded.
        waitFor("the services of the area", () -> front() instanceof MainActivity && shows("Normal") && shows("Mini"));
        return (MainActivity) front();
    }

    /**
     * Same one-slot pattern as BookingTest's map helper: the callback fills the slot later, so the
     * helper waits for it.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) front()).getSupportFragmentManager().findFragmentById(R.id.map_frag_main)).getMapAsync(ready -> map[0] = ready);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    @Test
    public void homeShowsPickupServicesVehiclesAndDrivers() {
        home();
        GoogleMap map = map();
        // The camera must be centred exactly on the device's location.
        assertEquals(new LatLng(LONDON[0], LONDON[1]), map.getCameraPosition().target);
        assertEquals("Trafalgar Square, London", ((TextView) front().findViewById(R.id.pick_address_txt)).getText().toString());
        for (String text : new String[]{"Normal", "Rental", "Transfer", "Outstation", "Pool", "Sedan", "SUV"}) {
            assertTrue(text, shows(text));
        }
        assertEquals("Asha Rao", ((TextView) front().findViewById(R.id.tv_name)).getText().toString());

        clickText("Mini");
        waitFor("the markers of the two Minis within 5 km", () -> map.getMarkers().size() == 2);
        // One drives off; the next poll, 5 s on, leaves one marker.
        JsonObject driver = server.store.byId("drivers", 2);
        synchronized (server.store) {
            // Moving driver 2 out of range to latitude 51.6, under the store's lock, must drop its
            // marker at the next poll.
            driver.addProperty("latitude", 51.6);
        }
        waitFor("the next poll", () -> map.getMarkers().size() == 1);
    }

    @Test
    public void movingTheMapToParisLoadsItsServices() {
        home();
        assertTrue(shows("Pool"));
        // A camera move alone must make home look up the new place and load that area's services.
        map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(PARIS[0], PARIS[1])).zoom(16).build()));
        waitFor("the services of Paris", () -> shows("Rue de Rivoli, Paris") && shows("Auto"));
        assertTrue(shows("Rental"));
        // Pool is offered in London but not in Paris, so its absence shows the list was replaced
        // and not added to.
        assertFalse(shows("Pool"));
        assertFalse("the address looked up on the screen's thread", WatchedGeocoder.askedOnMainThread);
    }

    @Test
    public void homeComesBackAfterTheScreenTurns() {
        // recreate rebuilds the activity as a screen rotation would; home must load again and show
        // drivers.
        home().recreate();
        waitFor("the services again", () -> front() instanceof MainActivity && shows("Mini"));
        clickText("Mini");
        GoogleMap map = map();
        waitFor("the markers of the two Minis", () -> map.getMarkers().size() == 2);
    }

    @Test
    public void ridePushesAtHomeLeaveOneDriverPoll() throws Exception {
        // A booking that the driver accepts, arrives for and starts sends rider pushes, each of
        // which restarts home's polling.
        bookAMiniToHighbury(null);
        driver("accept", "1");
        home();
        clickText("Mini");
        waitFor("the first poll", () -> server.served.containsKey("/public/api/user/driver"));
        // Each push restarts the polling at home; after them it polls once every 5 s.
        driver("arrive", "1");
        driver("start", "1");
        // Advancing the main looper's clock by 5 s runs the polls due by then. polls() then waits
        // for the count to settle, and a further 5 s must add exactly one poll, not one per push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int before = polls();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(before + 1, polls());
    }

    /** The drivers' requests the stand-in has answered, once no more come in for a second. */
    private int polls() throws InterruptedException {
        int count;
        // Reads the count, sleeps a second and reads again, repeating until nothing new has
        // arrived. If the count goes from 3 to 4 during the sleep, the loop runs once more.
        do {
            count = server.served.getOrDefault("/public/api/user/driver", 0);
            Thread.sleep(1000);
        } while (count != server.served.getOrDefault("/public/api/user/driver", 0));
        return count;
    }

    @Test
    public void changingTheLanguageRestartsInIt() {
        MainActivity before = home();
        GoogleMap first = map();
        clickText("Mini");
        waitFor("the drivers", () -> first.getMarkers().size() == 2);
        click(R.id.language_menu_btn);
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 in the language list is Arabic, as the locale check below confirms.
        languages.performItemClick(null, 1, 1);
        waitFor("home again", () -> front() instanceof MainActivity && front() != before && shows("Mini"));
        assertTrue(before.isDestroyed());
        assertEquals("ar", front().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Arabic reads right to left: the drawer sits on the right, where the menu button opens it.
        DrawerLayout drawer = (DrawerLayout) front().findViewById(R.id.drawer_layout);
        // Right-to-left layout puts the drawer on the right.
        assertEquals(View.LAYOUT_DIRECTION_RTL, drawer.getLayoutDirection());
        click(R.id.menu_btn);
        // The new home screen's map shows the drivers too.
        GoogleMap map = map();
        clickText("Mini");
        waitFor("the drivers on the new map", () -> map.getMarkers().size() == 2);
    }

    @Test
    public void reportingAnIssueWritesToSupport() {
        home();
        click(R.id.report_issue_menu_btn);
        waitFor("the mail app", () -> !otherApps.isEmpty());
        // The mail is sent through a chooser titled "Send e-mail", wrapping a SENDTO intent with
        // the subject.
        assertEquals("Send e-mail", otherApps.get(0).getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = otherApps.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Report an issue", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void loggingOutReturnsToLogin() {
        MainActivity home = home();
        click(R.id.login_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the login screen", () -> front() instanceof LoginActivity);
        assertNotSame(home, front());
        assertFalse(new SessionManager(app).isLoggedIn());
        assertTrue(server.store.tokens.isEmpty());
    }

    /** The host's geocoder, noting whether it was asked on the main thread, where the screens run. */
    @Implements(Geocoder.class)
    public static class WatchedGeocoder extends AreaGeocoder {
        /**
         * Written on whatever thread runs the lookup and read by the test thread, hence volatile.
         */
        static volatile boolean askedOnMainThread;

        @Implementation
        protected static boolean isPresent() {
            // Reports the geocoder as present, so the app performs lookups through it.
            return true;
        }

        @Override
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // OR-assigned, so a single main-thread lookup keeps the flag true for the rest of the
            // test.
            askedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            return super.getFromLocation(latitude, longitude, maxResults);
        }
    }
}
