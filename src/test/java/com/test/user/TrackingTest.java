/*
 * Covers the tracking screen for an accepted Mini ride from the LONDON pickup toward Highbury. The
 * setup books the ride and has the nearest driver accept it. Each test then pushes the ride
 * further through driver calls and opens tracking from the splash screen's offer. Checks read the
 * map markers and route, the server's booking record (copied under the store's lock), and the
 * intents the app sent to other apps: dials, calls, shares and permission requests. Holding the
 * store's lock stops the server from answering, which lets tests act before a reply arrives.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.test.user.activities.ChatActivity;
import com.test.user.activities.FareActivity;
import com.test.user.activities.MainActivity;
import com.test.user.activities.PlacePickerActivity;
import com.test.user.activities.SosActivity;
import com.test.user.activities.SplashActivity;
import com.test.user.activities.TrackingActivity;

import java.util.Arrays;

import backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TrackingTest extends AppHost {

    /** Where Ravi, the Mini driver nearest to the pickup (LONDON), waits. */
    private static final double[] RAVI = {51.51, -0.13};

    @Before
    public void aMiniRideFromLondonToHighbury() throws Exception {
        // The booking needs a logged-in user and a device position, so these run first.
        logIn();
        placeDevice(LONDON);
        bookAMiniToHighbury(null);
        // Leaves booking 1 accepted; tests that need later statuses add further driver calls.
        driver("accept", "1");
    }

    /** Starts the app, which offers the ride in progress, and goes to it. */
    private void openTracking(String status) {
        launch(SplashActivity.class);
        // The offer only appears once the app has found an active booking.
        waitFor("the offer to go to the ride", () -> front() instanceof MainActivity && shows("You have a ride in progress") && shows("Go to ride"));
        clickText("Go to ride");
        // Waits for the driver's name and the expected status text, which shows the ride details
        // have arrived.
        waitFor("tracking", () -> front() instanceof TrackingActivity && shows("Ravi") && shows(status));
    }

    private JsonObject booking() {
        synchronized (server.store) {
            // Copies under the lock so that a server write cannot change the object during
            // assertions.
            return server.store.bookings.get(0).deepCopy();
        }
    }

    private String text(int id) {
        return ((TextView) front().findViewById(id)).getText().toString();
    }

    @Test
    public void reopeningTheAppGoesToTheRideWhoseCarAndRouteFollowTheDriver() throws Exception {
        openTracking("Your driver is on the way");
        for (String text : new String[]{"Trafalgar Square", "LK19 RVA", "Toyota Aygo", "Normal | Mini", "4.8"}) {
            assertTrue(text, shows(text));
        }
        // A one-element array lets the callback hand the map out of the lambda; it is filled once
        // the fragment's map is ready.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) front()).getSupportFragmentManager().findFragmentById(R.id.map_frag_main)).getMapAsync(ready -> map[0] = ready);
        // This ETA text appears only after the driver's position has reached the screen, so the
        // map markers are in place by then.
        waitFor("the ETA", () -> text(R.id.eta_after_ride_accepts).equals("0.3 km | 1 min"));
        // Marker 0 is the pickup and marker 1 is the car; the route runs from the car to the
        // pickup.
        assertAt(LONDON, map[0].getMarkers().get(0).getPosition());
        assertAt(RAVI, map[0].getMarkers().get(1).getPosition());
        assertAt(RAVI, map[0].getPolylines().get(0).getPoints().get(0));
        assertAt(LONDON, map[0].getPolylines().get(0).getPoints().get(1));

        double[] moved = {51.508, -0.128};
        // Moves the driver about 0.1 km toward the pickup, which should change the ETA and the car
        // marker.
        driver("move", "1", "latitude=" + moved[0], "longitude=" + moved[1]);
        waitFor("the car's new ETA", () -> text(R.id.eta_after_ride_accepts).equals("0.1 km | 0 min"));
        // Compares distances rather than raw coordinates, so the marker must sit within a
        // millimetre of the new point.
        waitFor("the car moved", () -> Store.km(moved[0], moved[1], map[0].getMarkers().get(1).getPosition().latitude, map[0].getMarkers().get(1).getPosition().longitude) < 1e-6);
        // From (51.51, -0.13) to (51.508, -0.128) the car heads south and east, so the marker's
        // rotation must be 148 degrees, give or take 2.
        assertEquals("heading south-east", 148, map[0].getMarkers().get(1).getRotation(), 2);
        assertAt(moved, map[0].getPolylines().get(0).getPoints().get(0));
    }

    private static void assertAt(double[] point, LatLng position) {
        // Measures the gap in km with the server's formula and allows 0.001 km, or 1 m. The
        // position's text becomes the failure message.
        assertEquals(position.toString(), 0, Store.km(point[0], point[1], position.latitude, position.longitude), 0.001);
    }

    @Test
    public void chatAndDestinationWaitForTheRideDetails() {
        launch(SplashActivity.class);
        waitFor("the offer to go to the ride", () -> front() instanceof MainActivity && shows("Go to ride"));
        synchronized (server.store) {
            // The stand-in answers once these taps are done: the ride details have not come yet.
            clickText("Go to ride");
            // The tracking screen opens right away; its ride details wait for the server.
            waitFor("tracking", () -> front() instanceof TrackingActivity);
            click(R.id.chat_btn);
            // Both taps happen before the ride details exist, and neither may crash the screen or
            // leave it.
            click(R.id.destination_btn);
        }
        waitFor("the ride details", () -> shows("Ravi"));
        // The early taps did not navigate away from tracking.
        assertTrue(front() instanceof TrackingActivity);
        // Once the details have arrived, chat works as usual.
        click(R.id.chat_btn);
        waitFor("the chat", () -> front() instanceof ChatActivity);
    }

    @Test
    public void whileRidingTheButtonsWorkWithoutTheLocationPermission() throws Exception {
        driver("arrive", "1");
        driver("start", "1");
        openTracking("Riding Now");
        // Location access is removed mid-ride, so the next tracking screen has to start without
        // it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TrackingActivity first = (TrackingActivity) front();
        first.onBackPressed();
        waitFor("the ride offered again", () -> front() instanceof MainActivity && shows("Go to ride"));
        clickText("Go to ride");
        // The new screen must be a fresh instance, not the one that was closed.
        waitFor("tracking again", () -> front() instanceof TrackingActivity && front() != first && shows("Ravi"));
        click(R.id.chat_btn);
        waitFor("the chat", () -> front() instanceof ChatActivity);
    }

    @Test
    public void whileRidingTheDestinationChangesThroughThePlaceSearch() throws Exception {
        driver("arrive", "1");
        driver("start", "1");
        openTracking("Riding Now");
        assertTrue(shows("Highbury, London"));
        click(R.id.destination_btn);
        waitFor("the place search", () -> front() instanceof PlacePickerActivity);
        type(R.id.search_place, "Cross");
        ListView places = (ListView) front().findViewById(R.id.places_list);
        // The search for "Cross" must narrow the list to exactly one place before it is picked.
        waitFor("the place", () -> places.getCount() == 1);
        places.performItemClick(null, 0, 0);
        String kingsCross = "King's Cross Station, Euston Rd, London N1 9AL, UK";
        // A tracking reply asked for before the change may still show the old destination; the
        // next one shows the new.
        waitFor("the new destination stored and shown", () -> front() instanceof TrackingActivity
                && booking().get("drop_location").getAsString().equals(kingsCross) && text(R.id.location_name).equals(kingsCross));
        // The server recomputes the ride distance from the pickup to the new drop.
        assertEquals(Store.km(LONDON[0], LONDON[1], 51.532, -0.1233), booking().get("distance_km").getAsDouble(), 1e-9);
    }

    @Test
    public void cancellingAfterTheDriverArrivedChargesTheBaseFareAndClosesTracking() throws Exception {
        driver("arrive", "1");
        openTracking("Your driver has arrived");
        click(R.id.cancel_ride);
        // Once the driver has arrived, a cancel shows a charge of 2.50, the base fare of the
        // Mini's price card.
        waitFor("the reasons", () -> shows("Changed my mind") && shows("Cancel charges   2.50"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor("home", () -> front() instanceof MainActivity);
        // Cancelling stores status "1006" along with the reason and the charge.
        assertEquals("1006", booking().get("booking_status").getAsString());
        assertEquals("2", booking().get("cancel_reason_id").getAsString());
        assertEquals("2.50", booking().get("cancel_charges").getAsString());
    }

    @Test
    public void choosingAnSosContactRecordsTheRequestAndDialsIt() {
        openTracking("Your driver is on the way");
        click(R.id.sos_btn);
        // Waits for the first contact to be listed with its name and number on two lines.
        waitFor("the contacts", () -> front() instanceof SosActivity && shows("Police\n999"));
        ((ListView) front().findViewById(R.id.sos_list)).performItemClick(null, 0, 0);
        waitFor("the stand-in's answer", () -> shows("Police has your ride's details and position"));
        // The dial intent carries the chosen contact's number.
        assertEquals("tel:999", sent(Intent.ACTION_DIAL).getData().toString());
        JsonObject request = booking().getAsJsonArray("sos_requests").get(0).getAsJsonObject();
        assertEquals(1, request.get("id").getAsInt());
        // The recorded position equals the driver's waiting latitude exactly.
        assertEquals(RAVI[0], request.get("latitude").getAsDouble(), 0);
    }

    @Test
    public void aChatMessageSentIsListedBack() {
        openTracking("Your driver is on the way");
        click(R.id.chat_btn);
        // The messages listed on opening are answered first, so that list does not follow the sent one.
        waitFor("the chat", () -> front() instanceof ChatActivity && shows("Ravi") && shows("Your driver is on the way")
                && server.served.containsKey("/public/api/user/chat"));
        type(R.id.message_edt, "I am at the gate");
        click(R.id.send);
        waitFor("the message listed", () -> shows("Asha Rao: I am at the gate"));
        // The server stores the message text in the booking's chat array.
        assertEquals("I am at the gate", booking().getAsJsonArray("chat").get(0).getAsJsonObject().get("message").getAsString());
    }

    /** The last intent the app sent to another app with this action, or null. */
    private Intent sent(String action) {
        // Scans every intent and keeps the last one with a matching action; returns null when none
        // match.
        Intent found = null;
        for (Intent intent : otherApps) {
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    @Test
    public void callingTheDriverWaitsForThePhonePermissionAndSharingSendsTheLink() {
        openTracking("Your driver is on the way");
        click(R.id.call_btn);
        // Under the test framework, a permission request shows up as an intent with this action.
        waitFor("the phone permission asked", () -> sent("android.content.pm.action.REQUEST_PERMISSIONS") != null);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(front()).getLastRequestedPermission().requestedPermissions[0]);
        // No call is placed before the permission is granted.
        assertNull(sent(Intent.ACTION_CALL));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Grants the permission and then delivers the result straight to the activity's callback;
        // the call must follow from that alone.
        front().onRequestPermissionsResult(657, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        click(R.id.btn_share);
        waitFor("the call and the share", () -> sent(Intent.ACTION_CALL) != null && sent(Intent.ACTION_SEND) != null);
        assertEquals("tel:+447700900101", sent(Intent.ACTION_CALL).getData().toString());
        // The share text is the ride's link, ending in booking id 1.
        assertEquals("https://www.ridehub.example/ride/1", sent(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDeniedPhonePermissionIsAskedAgainOnlyOnTheNextTap() {
        openTracking("Your driver is on the way");
        click(R.id.call_btn);
        // Exactly one request is sent by the first tap.
        waitFor("the phone permission asked", () -> permissionRequests() == 1);
        // The user denies it; the answer comes back as Android hands it over.
        shadowOf(front()).receiveResult(sent("android.content.pm.action.REQUEST_PERMISSIONS"), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CALL_PHONE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        // Only this second tap may ask again; the denial itself must not trigger a new request.
        click(R.id.call_btn);
        waitFor("the phone permission asked again", () -> permissionRequests() >= 2);
        // The wait accepts two or more, so this check catches any extra request.
        assertEquals(2, permissionRequests());
        assertNull(sent(Intent.ACTION_CALL));
    }

    private int permissionRequests() {
        // Counts every permission-request intent sent so far, including earlier ones.
        int count = 0;
        for (Intent intent : otherApps) {
            count += "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theDriverEndingTheRideOpensTheFareScreen() throws Exception {
        driver("arrive", "1");
        driver("start", "1");
        openTracking("Riding Now");
        driver("end", "1");
        waitFor("the fare screen", () -> front() instanceof FareActivity);
        assertEquals("1", front().getIntent().getStringExtra("BOOKING_ID"));
        // Each status the ride passed through gets a timestamp key in the booking.
        assertTrue(booking().getAsJsonObject("status_times").keySet().containsAll(Arrays.asList("1002", "1003", "1004", "1005")));
    }

    @Test
    public void theDriverCancellingShowsTheAlertWhoseOkClosesTracking() throws Exception {
        openTracking("Your driver is on the way");
        driver("cancel", "1");
        waitFor("the alert", () -> shows("Your driver cancelled this ride") && shows("Alert"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("home", () -> front() instanceof MainActivity);
    }
}
