/*
 * Tests booking an outstation ride from London to Paris. Each test starts on the outstation
 * package screen, reached by choosing Sedan on a service page, moving the map to Paris for the
 * drop and tapping ride now. Package rows are found by their fare text, which fare() rebuilds from
 * the base, the per-km rate, the route's distance and the number of legs. pick() fills the leave
 * and return fields through the date picker and then the time picker. book() confirms a package
 * and returns the single booking the server stored. Other tests cover the earliest allowed leave
 * time and the messages for missing or reversed dates.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.test.user.activities.CheckOutActivity;
import com.test.user.activities.MainActivity;
import com.test.user.activities.SplashActivity;
import com.test.user.activities.outstationsScreen.CheckOutOutStation;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** On a phone of common size: the round trip's date fields leave the default screen room for one package. */
@Config(qualifiers = "w360dp-h720dp")
public class OutstationTest extends AppHost {

    /** London's centre to Paris's, the stand-in's outstation route and the ride below (pickup London, drop Paris). */
    private static final double KM = Store.km(LONDON[0], LONDON[1], PARIS[0], PARIS[1]);

    /**
     * The device is placed in London before the splash launches, so the pickup resolves there.
     */
    @Before
    public void toParisFromLondon() {
        logIn();
        placeDevice(LONDON);
        launch(SplashActivity.class);
        waitFor("the services of the area", () -> front() instanceof MainActivity && shows("Mini"));
        ((ViewPager) front().findViewById(R.id.container)).setCurrentItem(3);
        clickText("Sedan");
        click(R.id.drop_layout);
        // getMapAsync hands the map to a callback, so a one-slot array carries it out of the
        // lambda and waitFor polls until it is set.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) front()).getSupportFragmentManager().findFragmentById(R.id.map_frag_main)).getMapAsync(ready -> map[0] = ready);
        waitFor("the map", () -> map[0] != null);
        // The drop row was tapped first, so centring the map on Paris sets the drop rather than
        // the pickup.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(PARIS[0], PARIS[1]), 16));
        // The address arrives asynchronously, so ride now is tapped only once the field is
        // non-empty.
        waitFor("the drop's address", () -> ((TextView) front().findViewById(R.id.drop_address_txt)).length() > 0);
        click(R.id.ride_now);
        // Seeing SUV confirms that the package list has loaded, not just the screen.
        waitFor("the outstation packages", () -> front() instanceof CheckOutOutStation && shows("SUV"));
    }

    /**
     * Rounds base + perKm × KM × trips to two places and formats it with a dot via Locale.ROOT.
     * The base is added once whatever the trips: with KM at 100, fare(10, 0.9, 2) is 10 + 0.9 ×
     * 100 × 2 = 190.00.
     */
    private static String fare(double base, double perKm, int trips) {
        return String.format(Locale.ROOT, "%.2f", Math.round((base + perKm * KM * trips) * 100) / 100.0);
    }

    /** Picks the day (days from today) and time in the pickers that the date field opens. */
    private void pick(int field, int days, int hour, int minute) {
        // The field opens the date picker, and choosing a day there leads on to the time picker,
        // whose dial is set directly and then confirmed with OK.
        click(field);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog date = (DatePickerDialog) picker("Date Picker Dialog");
        DialogFragment time = pickDay(date, day);
        ((RadialPickerLayout) time.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(new Timepoint(hour, minute));
        time.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        // Returns only once the time picker's fragment is gone, so the next step sees the field
        // updated.
        waitFor("the pickers to close", () -> front().getFragmentManager().findFragmentByTag("Time Picker Dialog") == null);
    }

    /**
     * Formats a day offset from today as year/month/day with no zero padding, the form the booking
     * is checked against. Calendar months start at 0, hence the +1, so 3 days after 30 January
     * comes out as year/2/2.
     */
    private static String day(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH);
    }

    /** Books the package row showing this fare and confirms it; returns the booking the stand-in stored. */
    private JsonObject book(String fare) {
        // Package rows show the fare with a pound sign in front.
        clickText("£" + fare);
        waitFor("the checkout", () -> front() instanceof CheckOutActivity && shows("Estimated fare"));
        assertTrue("the checkout's estimate is the package's fare", shows(fare));
        click(R.id.confirm_txt);
        waitFor("both screens to close", () -> front() instanceof MainActivity);
        // Passing the toast text as the message shows what was toasted when the check fails.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Your ride is booked for"));
        // Exactly one booking is expected, so each test may book only once.
        assertEquals(1, server.store.bookings.size());
        return server.store.bookings.get(0);
    }

    @Test
    public void oneWayAndRoundTripPackagesShowForTheDropCity() {
        assertTrue(shows("Trafalgar Square, London") && shows("Rue de Rivoli, Paris"));
        // The one-way rows show one leg for each of the two packages' fares.
        assertTrue(shows("£" + fare(10, 0.9, 1)) && shows("£" + fare(14, 1.2, 1)));
        clickText("Round trip\nKeep car till return");
        // Switching to round trip replaces the rows with fares that double only the distance part.
        waitFor("the round-trip packages", () -> shows("£" + fare(10, 0.9, 2)) && shows("£" + fare(14, 1.2, 2)));
        assertFalse(shows("£" + fare(10, 0.9, 1)));
    }

    @Test
    public void aOneWayBookingIsStoredWithItsLeaveTime() {
        pick(R.id.tvSelectedOneWayDate, 3, 9, 5);
        JsonObject booking = book(fare(10, 0.9, 1));
        // The stored leave date and time are the ones picked, with the time zero-padded as HH:mm
        // (9, 5 gives 09:05).
        assertEquals(day(3), booking.get("later_date").getAsString());
        assertEquals("09:05", booking.get("later_time").getAsString());
        assertEquals("1", booking.get("package_id").getAsString());
        assertEquals("2", booking.get("vehicle_type").getAsString());
        assertEquals("1000", booking.get("booking_status").getAsString());
    }

    @Test
    public void aRoundTripIsStoredWithItsLeaveAndReturnTimes() {
        clickText("Round trip\nKeep car till return");
        // The leave date is picked before the return, since the return field refuses to open
        // without it.
        pick(R.id.tvSelectedOneWayDate, 2, 7, 30);
        pick(R.id.tvSelectedRoundtripDate, 4, 18, 45);
        JsonObject booking = book(fare(14, 1.2, 2));
        // Joining date and time lets each pair of fields be checked in one assertion.
        assertEquals(day(2) + " 07:30", booking.get("later_date").getAsString() + " " + booking.get("later_time").getAsString());
        assertEquals(day(4) + " 18:45", booking.get("return_date").getAsString() + " " + booking.get("return_time").getAsString());
    }

    @Test
    public void lateInTheEveningTheLeaveIsAtLeastTheRideLaterHourAhead() {
        // The device's clock shows 23:30; the stand-in's ride-later hours are 1.
        TimeZone zone = clockAtHalfPastEleven();
        // The zone the helper returned is put back in finally, so a failure cannot carry the
        // shifted clock into later tests.
        try {
            click(R.id.tvSelectedOneWayDate);
            DatePickerDialog date = (DatePickerDialog) picker("Date Picker Dialog");
            // At 23:30, one ride-later hour reaches 00:30 tomorrow, so no time is left today.
            assertTrue("today is too late", date.isOutOfRange(Calendar.getInstance()));
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            TimePickerDialog time = pickDay(date, tomorrow);
            // With the earliest leave at 00:30 tomorrow, midnight is refused while 01:00 is
            // allowed.
            assertTrue("midnight is too early", time.isOutOfRange(new Timepoint(0, 0)));
            assertFalse(time.isOutOfRange(new Timepoint(1, 0)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void bookingWithoutALeaveDateShowsTheMessageAndNothingIsSent() {
        // A package tapped with no leave date toasts the message at once, with no wait.
        clickText("£" + fare(10, 0.9, 1));
        assertEquals("Please select leave on date", ShadowToast.getTextOfLatestToast());
        clickText("Round trip\nKeep car till return");
        // On the round trip, the return field shows a message instead when no leave date exists
        // yet.
        click(R.id.tvSelectedRoundtripDate);
        waitFor("the leave-first message", () -> shows("Select the leave date first"));
        // Neither case sent a checkout to the server.
        assertTrue(server.store.checkouts.isEmpty());
    }

    @Test
    public void aReturnBeforeTheLeaveShowsTheServersMessage() {
        clickText("Round trip\nKeep car till return");
        pick(R.id.tvSelectedOneWayDate, 5, 10, 0);
        // The return is four days before the leave, at the same hour.
        pick(R.id.tvSelectedRoundtripDate, 1, 10, 0);
        clickText("£" + fare(14, 1.2, 2));
        // The refusal comes back from the server, so the toast is polled for, and afterwards the
        // screen stays on the packages with no checkout kept.
        waitFor("the server's refusal", () -> "Choose a return after you leave".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(front() instanceof CheckOutOutStation && server.store.checkouts.isEmpty());
    }
}
