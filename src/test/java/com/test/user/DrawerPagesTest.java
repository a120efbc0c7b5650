/*
 * Robolectric tests that open each page of the home screen's drawer and check what it shows or
 * sends. Before each test the user is logged in, the device is placed at LONDON, and the app is
 * launched from the splash screen until home lists "Mini". The open helper taps a menu item and
 * waits until the expected activity is in front. The checks cover the share intent handed to
 * another app, a language change that restarts home, and a support query saved in server.store.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonObject;
import com.test.user.activities.AboutActivity;
import com.test.user.activities.CustomerSupportActivity;
import com.test.user.activities.MainActivity;
import com.test.user.activities.NotificationActivity;
import com.test.user.activities.ReferAndEarnActivity;
import com.test.user.activities.SettingsActivity;
import com.test.user.activities.SplashActivity;
import com.test.user.activities.TermsAndConditionActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DrawerPagesTest extends AppHost {

    @Before
    public void home() {
        logIn();
        placeDevice(LONDON);
        launch(SplashActivity.class);
        waitFor("home", () -> front() instanceof MainActivity && shows("Mini"));
    }

    /**
     * Uses isInstance, so a subclass of the expected screen also counts; the class's simple name
     * labels the wait.
     */
    private void open(int item, Class<?> screen) {
        click(item);
        waitFor(screen.getSimpleName(), () -> screen.isInstance(front()));
    }

    @Test
    public void referAndEarnSharesTheUsersCode() {
        open(R.id.refer_menu_btn, ReferAndEarnActivity.class);
        waitFor("the code", () -> shows("ASHA1") && shows("they get 50 off their first ride"));
        click(R.id.share);
        // The share is handed to another app as a chooser, and the chooser wraps the actual SEND
        // intent in EXTRA_INTENT.
        waitFor("the share sheet", () -> !otherApps.isEmpty());
        Intent send = otherApps.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the ending is fixed, so the wording before the code may change.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Your code: ASHA1"));
    }

    @Test
    public void notificationsListThePromotions() {
        open(R.id.notification_menu_btn, NotificationActivity.class);
        waitFor("the promotions", () -> shows("Weekend offer\n20% off every ride this weekend") && shows("Try Pool"));
    }

    @Test
    public void termsAndAboutShowTheirPages() {
        open(R.id.terms_and_condition_menu_btn, TermsAndConditionActivity.class);
        waitFor("the terms", () -> shows("Terms and conditions") && shows("Fares follow the area's price card."));
        front().onBackPressed();
        waitFor("home", () -> front() instanceof MainActivity);
        open(R.id.about_menu_btn, AboutActivity.class);
        waitFor("the about page", () -> shows("About RideHub") && shows("RideHub connects riders with drivers nearby."));
    }

    @Test
    public void settingsChangeTheLanguageAndRestart() {
        MainActivity before = (MainActivity) front();
        open(R.id.settings_menu_btn, SettingsActivity.class);
        click(R.id.language);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Requires a new MainActivity instance, since the language change restarts home instead of
        // updating it in place.
        waitFor("home again", () -> front() instanceof MainActivity && front() != before && shows("Mini"));
        assertTrue(before.isDestroyed());
        // The item at position 1 in the language list must set Arabic.
        assertEquals("ar", front().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(shows("اركب الآن"));
    }

    @Test
    public void aSupportQueryIsStoredAndAnEmptyOneIsNotSent() {
        open(R.id.customer_support, CustomerSupportActivity.class);
        // An empty query must be rejected on the device with an error, and nothing stored.
        click(R.id.send);
        waitFor("the missing field", () -> shows("Required field missing"));
        type(R.id.query_edt, "My driver took a longer route");
        click(R.id.send);
        waitFor("the reply", () -> shows("support will reply by e-mail"));
        // Exactly one query is stored, showing the empty attempt never reached the server.
        assertEquals(1, server.store.list("support_queries").size());
        JsonObject query = server.store.list("support_queries").get(0);
        assertEquals("My driver took a longer route", query.get("query").getAsString());
        // The query is filed under user 1, the logged-in user whose record BookingTest also edits.
        assertEquals(1, query.get("user_id").getAsInt());
    }
}
