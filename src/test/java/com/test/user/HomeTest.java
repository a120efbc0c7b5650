package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppHost {

    @Before
    public void loggedInInLondon() {
        logIn();
        placeDevice(LONDON);
    }

    private MainActivity home() {
        launch(SplashActivity.class);
        waitFor("the services of the area", () -> front() instanceof MainActivity && shows("Normal") && shows("Mini"));
        return (MainActivity) front();
    }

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
            driver.addProperty("latitude", 51.6);
        }
        waitFor("the next poll", () -> map.getMarkers().size() == 1);
    }

    @Test
    public void movingTheMapToParisLoadsItsServices() {
        home();
        assertTrue(shows("Pool"));
        map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(PARIS[0], PARIS[1])).zoom(16).build()));
        waitFor("the services of Paris", () -> shows("Rue de Rivoli, Paris") && shows("Auto"));
        assertTrue(shows("Rental"));
        assertFalse(shows("Pool"));
    }

    @Test
    public void changingTheLanguageRestartsInIt() {
        MainActivity before = home();
        GoogleMap first = map();
        clickText("Mini");
        waitFor("the drivers", () -> first.getMarkers().size() == 2);
        click(R.id.language_menu_btn);
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        languages.performItemClick(null, 1, 1);
        waitFor("home again", () -> front() instanceof MainActivity && front() != before && shows("Mini"));
        assertTrue(before.isDestroyed());
        assertEquals("ar", front().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Arabic reads right to left: the drawer sits on the right, where the menu button opens it.
        DrawerLayout drawer = (DrawerLayout) front().findViewById(R.id.drawer_layout);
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
}
