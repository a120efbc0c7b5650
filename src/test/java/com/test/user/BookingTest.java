/*
 * Robolectric tests that drive the rider app's booking flow from the home screen. They cover the
 * checkout estimate, coupons, the payment choice, the driver search and its cancelling, the
 * no-area dialog, the ride-later pickers and the Rental and Pool packages. Each test starts logged
 * in with the device at LONDON, reaches home through SplashActivity, and moves on with the helpers
 * home, rideNow, drop and checkout, which each wait for the screen they lead to. Assertions
 * compare on-screen text with figures fare computes from Store.km, and read the records in
 * server.store after the app's requests. Tests that seed data first change that shared store while
 * holding its lock.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.sam.placer.PlaceHolderView;
import com.test.user.Fragments.CarsFragment;
import com.test.user.activities.CheckOutActivity;
import com.test.user.activities.CouponActivity;
import com.test.user.activities.MainActivity;
import com.test.user.activities.SplashActivity;
import com.test.user.activities.TrackingActivity;
import com.test.user.activities.paymentOptions.PaymentOptions;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import backend.Store;

import org.junit.Before;
import org.junit.Test;

public class BookingTest extends AppHost {

    /** A drop 5 km north-east of the pickup, and one beyond London's area. */
    private static final double[] DROP = {51.55, -0.10};
    /**
     * Used only by the no-area test, whose assertions expect this drop to bring the dialog and no
     * stored checkout.
     */
    private static final double[] FAR = {51.80, -0.1278};

    /**
     * Runs before every test, so each test begins with a session and the device at LONDON, the
     * pickup that fare measures its distance from.
     */
    @Before
    public void loggedInInLondon() {
        logIn();
        placeDevice(LONDON);
    }

    private void home() {
        // Home counts as ready only once "Mini" is shown, so later clicks by vehicle name find
        // their row.
        launch(SplashActivity.class);
        waitFor("the services of the area", () -> front() instanceof MainActivity && shows("Mini"));
    }

    /** On home, picks the service page and the vehicle, sets the drop (if any) by moving the map in drop mode, taps ride now. */
    private void rideNow(int service, String vehicle, double[] drop) {
        ((ViewPager) front().findViewById(R.id.container)).setCurrentItem(service);
        // The page index set just above follows the tab order: 0 is Normal, 1 is Rental and 4 is
        // Pool, the tab the package test settles on with setCurrentItem(4).
        clickText(vehicle);
        // A null drop leaves whatever drop was set before in place; the last test relies on this
        // when it books Normal after Pool.
        if (drop != null) {
            drop(drop);
        }
        click(R.id.ride_now);
    }

    /** Moves the home map's drop pin to the point and waits for its address. */
    private void drop(double[] drop) {
        // Tapping the drop layout puts the map in drop mode, so the camera move below places the
        // drop pin and not the pickup.
        click(R.id.drop_layout);
        map(((SupportMapFragment) ((FragmentActivity) front()).getSupportFragmentManager().findFragmentById(R.id.map_frag_main))::getMapAsync).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(drop[0], drop[1]), 16));
        // A non-empty drop address shows that the lookup for the new point has come back, so the
        // next tap works with a set drop.
        waitFor("the drop's address", () -> ((TextView) front().findViewById(R.id.drop_address_txt)).length() > 0);
    }

    /**
     * Takes a getMapAsync method reference, so the same helper serves the home screen's
     * SupportMapFragment and the checkout's platform MapFragment. The callback may arrive later on
     * the main looper, so the helper waits until it has filled the one-slot array, which a lambda
     * can write to where it could not assign a local.
     */
    private GoogleMap map(Consumer<OnMapReadyCallback> fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.accept(ready -> map[0] = ready);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** The fare the price card gives for the ride from the pickup to DROP, as the checkout shows it. */
    private static String fare(double base, double perKm, int riders, double percentOff) {
        // Rounds the fare to cents before the discount. With a distance of 5 km, for example: (2.5
        // + 1.2 × 5) × 1 rider = 8.50; for Pool, (1.5 + 0.8 × 5) × 2 = 11.00.
        double amount = Math.round((base + perKm * Store.km(LONDON[0], LONDON[1], DROP[0], DROP[1])) * riders * 100) / 100.0;
        // percentOff is a whole percentage. For 20 on 8.50: 8.50 × 20 = 170, rounded 170, giving
        // 1.70 off and "6.80". Locale.ROOT keeps the decimal point a dot whatever the default
        // locale.
        return String.format(Locale.ROOT, "%.2f", amount - Math.round(amount * percentOff) / 100.0);
    }

    /**
     * Books a Normal (page 0) Mini to DROP and waits for the checkout's "Estimated fare" label.
     */
    private void checkout() {
        home();
        rideNow(0, "Mini", DROP);
        waitFor("the checkout", () -> front() instanceof CheckOutActivity && shows("Estimated fare"));
    }

    @Test
    public void rideNowWithADropShowsTheCheckoutEstimatedFromItsDistance() {
        checkout();
        // Expects the fare, the pickup address, the vehicle, Cash as the payment shown at first,
        // and the coupon prompt.
        for (String text : new String[]{fare(2.5, 1.2, 1, 0), "Trafalgar Square, London", "Mini", "Cash", "Apply a coupon"}) {
            assertTrue(text, shows(text));
        }
        // The car picture loads after the screen appears, hence a wait rather than an assertion.
        waitFor("the Mini's picture", () -> showsPicture(R.id.car_image, "vehicle/mini.png"));
        GoogleMap map = map(((MapFragment) front().getFragmentManager().findFragmentById(R.id.map_frag_checkout))::getMapAsync);
        // The checkout map must hold exactly the pickup and drop markers, and the drop must be the
        // second one added.
        assertEquals("pickup and drop markers", 2, map.getMarkers().size());
        assertEquals(new LatLng(DROP[0], DROP[1]), map.getMarkers().get(1).getPosition());
    }

    @Test
    public void aCouponLowersTheEstimateAndAWrongOneShowsWhy() {
        checkout();
        clickText("Apply a coupon");
        waitFor("the coupon screen", () -> front() instanceof CouponActivity);
        // A refused code comes first, so the test also shows that the coupon screen stays open and
        // can take a second code.
        type(R.id.editTextcc, "FREE");
        click(R.id.apply_btn);
        waitFor("the server's refusal", () -> shows("This promo code is not valid"));
        type(R.id.editTextcc, "RIDE20");
        click(R.id.apply_btn);
        waitFor("the checkout again", () -> front() instanceof CheckOutActivity && shows("20% off"));
        // Both the discounted and the full fare must appear on the checkout.
        assertTrue(shows(fare(2.5, 1.2, 1, 20)));
        assertTrue("the fare before the discount", shows(fare(2.5, 1.2, 1, 0)));
    }

    @Test
    public void choosingCashComesBackToTheCheckoutWithCash() {
        // Sets user 1 to payment option 3 with no card before checkout, so the checkout starts on
        // Wallet.
        JsonObject user = server.store.byId("users", 1);
        synchronized (server.store) {
            user.addProperty("payment_option", 3);
            user.addProperty("payment_card", "");
        }
        checkout();
        // Kept so the wait below can require a new checkout instance, not the first one shown
        // again.
        CheckOutActivity first = (CheckOutActivity) front();
        clickText("Wallet");
        waitFor("the payment options", () -> front() instanceof PaymentOptions && shows("Cash"));
        clickText("Cash");
        waitFor("the checkout again", () -> front() instanceof CheckOutActivity && front() != first && shows("Cash"));
        assertFalse(shows("Wallet"));
        // Choosing Cash must be saved on the server record as option 1.
        assertEquals("1", user.get("payment_option").getAsString());
    }

    @Test
    public void confirmingSearchesAndTheDriverAcceptingOpensTracking() throws Exception {
        checkout();
        click(R.id.confirm_txt);
        // The search runs on home and is identified by the booking id, here 1, the first booking
        // in the store.
        waitFor("the search for a driver", () -> front() instanceof MainActivity && shows("RIDE ID: #1"));
        // Acts as a driver accepting booking 1; the reply gives the driver's message to the rider.
        JsonObject reply = driver("accept", "1");
        assertEquals("Ravi is on the way", reply.get("message").getAsString());
        waitFor("tracking", () -> front() instanceof TrackingActivity);
        // Tracking must be opened for the accepted booking's id.
        assertEquals("1", front().getIntent().getStringExtra("BOOKING_ID"));
        // The status code the server records once the driver has accepted, compared as a string.
        assertEquals("1002", server.store.bookings.get(0).get("booking_status").getAsString());
    }

    @Test
    public void cancellingTheSearchReturnsHomeWithTheServersMessage() throws Exception {
        checkout();
        click(R.id.confirm_txt);
        // Home asks for the active ride when it starts and again when it comes back; that answer
        // must reach it before the cancel's, or it would show the search again.
        waitFor("the search for a driver", () -> shows("RIDE ID: #1") && server.served.getOrDefault("/public/api/user/booking/active", 0) >= 2);
        // Gives late responses time to arrive, then runs what the main looper has queued, so the
        // cancel's reply is the last to reach home.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.cancel);
        waitFor("the server's message", () -> shows("Your ride request is cancelled"));
        assertEquals(View.GONE, front().findViewById(R.id.loading_layout).getVisibility());
        // The status recorded for a booking the rider cancelled; a driver accepting it afterwards
        // gets result "0".
        assertEquals("1016", server.store.bookings.get(0).get("booking_status").getAsString());
        assertEquals("0", driver("accept", "1").get("result").getAsString());
    }

    @Test
    public void aDropOutsideTheAreaShowsTheNoAreaDialog() {
        home();
        rideNow(0, "Mini", FAR);
        waitFor("the no-area dialog", () -> shows("We do not serve this drop location yet"));
        assertTrue(front() instanceof MainActivity);
        // No checkout request may reach the server when the drop lies outside the area.
        assertTrue(server.store.checkouts.isEmpty());
    }

    @Test
    public void aRideLaterIsLimitedOnlyOnTheDayTheRideLaterHoursEndOn() {
        home();
        clickText("Mini");
        drop(DROP);
        // The device's clock shows 23:30; the stand-in's ride-later hours are 1.
        TimeZone zone = clockAtHalfPastEleven();
        try {
            click(R.id.ride_later);
            DatePickerDialog date = (DatePickerDialog) picker("Date Picker Dialog");
            // At 23:30 with one ride-later hour, the earliest ride is 00:30 tomorrow, so no time
            // left today qualifies.
            assertTrue("today is too late", date.isOutOfRange(Calendar.getInstance()));
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            TimePickerDialog time = pickDay(date, tomorrow);
            // Tomorrow, 00:00 falls before 00:30 and is refused, while 01:00 is accepted.
            assertTrue("midnight is too early", time.isOutOfRange(new Timepoint(0, 0)));
            assertFalse(time.isOutOfRange(new Timepoint(1, 0)));
            // Dismissed so the next tap on ride later opens a fresh pair of pickers.
            time.dismiss();

            // A later month's day with tomorrow's number takes any time.
            click(R.id.ride_later);
            Calendar later;
            int months = 1;
            // Clones tomorrow on each try and adds one more month, because Calendar clamps the
            // day: adding a month to 31 January gives 28 or 29 February, so the loop goes on to 31
            // March.
            do {
                later = (Calendar) tomorrow.clone();
                later.add(Calendar.MONTH, months++);
            } while (later.get(Calendar.DAY_OF_MONTH) != tomorrow.get(Calendar.DAY_OF_MONTH));
            // The limit applies to the full date, so a day that only shares tomorrow's number
            // takes midnight.
            assertFalse(pickDay((DatePickerDialog) picker("Date Picker Dialog"), later).isOutOfRange(new Timepoint(0, 0)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The vehicles listed on the booking panel's page in view. */
    private List<String> vehiclesInView() {
        List<String> names = new ArrayList<>();
        // Looks through every attached fragment and keeps only a CarsFragment whose user-visible
        // hint is set, which is the page in view.
        for (Fragment page : ((FragmentActivity) front()).getSupportFragmentManager().getFragments()) {
            PlaceHolderView list = page instanceof CarsFragment && page.getUserVisibleHint() ? (PlaceHolderView) page.getView().findViewById(R.id.placeholder) : null;
            // A page that doesn't qualify gives a null list, which the loop condition skips; names
            // keep the list's order, which the tests' ordered comparisons rely on.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.car_name)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void aRentalPackageChosenAfterAFarTabShowsItsVehicles() {
        home();
        // Settled on Pool, as after swiping there: the pages far from it are gone.
        ((ViewPager) front().findViewById(R.id.container)).setCurrentItem(4, false);
        // The first Rental package lists Mini and Sedan; choosing "4 hr 40 km" must leave only
        // Sedan.
        clickText("Rental");
        waitFor("the first package's vehicles", () -> vehiclesInView().equals(Arrays.asList("Mini", "Sedan")));
        clickText("4 hr 40 km");
        waitFor("the second package's Sedan alone", () -> vehiclesInView().equals(Arrays.asList("Sedan")));
    }

    @Test
    public void aPackageTappedAsItsStripFoldsAwayOnNormalLeavesHomeRunning() {
        home();
        clickText("Rental");
        waitFor("the packages", () -> vehiclesInView().equals(Arrays.asList("Mini", "Sedan")));
        // Normal is tapped and the package name right after it, and home must still be running and
        // show Normal's three vehicles.
        clickText("Normal");
        clickText("4 hr 40 km");
        waitFor("Normal's vehicles", () -> vehiclesInView().equals(Arrays.asList("Mini", "Sedan", "SUV")));
    }

    @Test
    public void rentalChecksOutItsPackageAndPoolAloneChargesPerSeat() {
        home();
        rideNow(1, "Mini", null);
        // A Rental ride needs no drop; the checkout shows the first package's price, 15.00.
        waitFor("the rental checkout at the first package's price", () -> front() instanceof CheckOutActivity && shows("15.00"));
        front().onBackPressed();
        waitFor("home", () -> front() instanceof MainActivity);
        rideNow(4, "Mini", DROP);
        // Selects two seats, which the Pool fare multiplies by, unlike Normal's fare for one.
        click(R.id.rlSelect2Seat);
        waitFor("the pool checkout for two", () -> front() instanceof CheckOutActivity && shows("2 seat(s)"));
        assertTrue(shows(fare(1.5, 0.8, 2, 0)));
        // The seats chosen for Pool stay chosen, as does the drop; a Normal ride is still for one.
        front().onBackPressed();
        waitFor("home", () -> front() instanceof MainActivity);
        rideNow(0, "Mini", null);
        waitFor("the normal checkout for one", () -> front() instanceof CheckOutActivity && shows(fare(2.5, 1.2, 1, 0)));
    }
}
