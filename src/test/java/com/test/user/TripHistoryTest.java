/*
 * Covers the trip history reached from home's drawer: the active list, the paged past rides,
 * pull-to-refresh, ride details and rating. Rides are created through the test server's own
 * booking routes, and can then have their status forced in the store. Request counts in the
 * server's served map show how many pages were asked for. Holding the store's lock stops replies,
 * which lets a test leave the screen before an answer arrives.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.sam.placer.PlaceHolderView;
import com.test.user.activities.MainActivity;
import com.test.user.activities.SpecificTripDetailsActivity;
import com.test.user.activities.SplashActivity;
import com.test.user.activities.TripHistoryActivity;

import java.net.URLEncoder;

import backend.BookingRoutes;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class TripHistoryTest extends AppHost {

    /**
     * Counted in the served map to tell how many past-ride pages were requested.
     */
    private static final String PAST = "/public/api/user/booking/history";

    @Before
    public void loggedInInLondon() {
        // Every test needs a session and a device position before the booking routes are called.
        logIn();
        placeDevice(LONDON);
    }

    /**
     * A Mini ride from Trafalgar Square to King's Cross booked through the stand-in's routes, taken
     * by the nearest driver, then (unless null) put in the given status as the ride's end would.
     */
    private void ride(String status) throws Exception {
        // The drop is sent as a JSON array, URL-encoded, in the checkout form.
        String drop = "[{\"drop_latitude\":51.532,\"drop_longitude\":-0.1233,\"drop_location\":\"King's Cross Station\"}]";
        JsonObject checkout = post("/public/api/user/checkout", "service_type=1&vehicle_type=1&area=1&number_of_rider=1&booking_type=1"
                + "&pick_up_locaion=Trafalgar+Square&pickup_latitude=51.5074&pickup_longitude=-0.1278&drop_location=" + URLEncoder.encode(drop, "UTF-8"));
        // Confirming the checkout creates the booking and returns its id.
        String id = post("/public/api/user/confirm", "checkout=" + checkout.getAsJsonObject("data").get("id").getAsString())
                .getAsJsonObject("data").get("id").getAsString();
        post("/driver/accept", "booking_id=" + id);
        // Drops the messages queued by the booking and the accept, so none of them reach the app
        // during the test.
        server.pushes.clear();
        if (status != null) {
            synchronized (server.store) {
                // Bookings are looked up by position id - 1, which holds while ids run from 1 in
                // creation order. The lock keeps the change apart from the server's thread.
                BookingRoutes.setStatus(server.store.bookings.get(Integer.parseInt(id) - 1), status);
            }
        }
    }

    /** Opens the trips from home's drawer; returns the past rides' list. */
    private PlaceHolderView trips() {
        launch(SplashActivity.class);
        // Waits for home to list the Mini service, so the drawer button works.
        waitFor("home", () -> front() instanceof MainActivity && shows("Mini"));
        click(R.id.trips_menu_btn);
        waitFor("the trips", () -> front() instanceof TripHistoryActivity && front().findViewById(R.id.place_holder) != null);
        return (PlaceHolderView) front().findViewById(R.id.place_holder);
    }

    @Test
    public void scrollingToTheEndOfThePastRidesLoadsTheNextPageUntilTheLast() throws Exception {
        // Ride #1 is cancelled and the next ten are completed, which gives eleven past rides.
        ride("1006");
        for (int i = 0; i < 10; i++) {
            ride("1005");
        }
        // Above them two active rides: one booked for later and one under way.
        assertDone(post("/public/api/user/confirm", "checkout=" + post("/public/api/user/checkout", "service_type=1&vehicle_type=1&area=1&booking_type=2"
                + "&later_date=2030/1/1&later_time=09:00&pick_up_locaion=Trafalgar+Square&pickup_latitude=51.5074&pickup_longitude=-0.1278")
                .getAsJsonObject("data").get("id").getAsString()));
        // An accepted ride with no status change stays active and is shown as on the way.
        ride(null);
        PlaceHolderView list = trips();
        PlaceHolderView active = (PlaceHolderView) front().findViewById(R.id.active_rides);
        // The first page holds ten rides, newest first, so #11 is on top while #1 waits for page
        // two.
        waitFor("the first page below both active rides", () -> list.getViewAdapter().getItemCount() == 10 && shows("RIDE ID: #11 | Mini")
                && active.getViewAdapter().getItemCount() == 2 && shows("Driver on the way"));
        // One request so far, for the first page only.
        assertEquals(1, (int) server.served.get(PAST));
        list.scrollToPosition(9);
        // Scrolling to the tenth row fetches the second page, which holds only ride #1.
        waitFor("the second page", () -> list.getViewAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        waitFor("the cancelled first ride", () -> shows("RIDE ID: #1 | Mini") && shows("Cancelled"));
        // The short second page ends the paging: scrolling to its row must not ask again.
        assertEquals("the last page asks for no more", 2, (int) server.served.get(PAST));
    }

    @Test
    public void anActiveRidesDetailsShowItsPickDropAndDriver() throws Exception {
        ride(null);
        trips();
        waitFor("the active ride", () -> shows("Driver on the way"));
        // The rating shown is the driver's seeded one, because none of his rides have been rated
        // yet.
        assertTrue("Ravi's seeded rating, none of his rides rated yet", shows("4.8"));
        clickText("Driver on the way");
        waitFor("the details", () -> front() instanceof SpecificTripDetailsActivity && shows("Ravi"));
        assertTrue(shows("Trafalgar Square") && shows("King's Cross Station") && shows("Mini"));
        // An active ride offers no rating.
        assertFalse("no rating before the ride ends", shows("Rate your driver"));
    }

    @Test
    public void ratingTheDriverFromAPastRidesDetailsIsStored() throws Exception {
        ride("1005");
        trips();
        waitFor("the past ride", () -> shows("Completed"));
        clickText("Completed");
        waitFor("the details", () -> front() instanceof SpecificTripDetailsActivity && shows("Rate your driver"));
        clickText("Rate your driver");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.edittext)).setText("Smooth ride");
        dialog.findViewById(R.id.submit).performClick();
        // The dialog closes, and the details show the new rating in place of the prompt.
        waitFor("the rating given", () -> !dialog.isShowing() && shows("4.0") && !shows("Rate your driver"));
        assertEquals("4.0", server.store.bookings.get(0).get("rating").getAsString());
        assertEquals("Smooth ride", server.store.bookings.get(0).get("comment").getAsString());
    }

    @Test
    public void noRidesShowsTheEmptyViewAndPullingAfterARideShowsIt() throws Exception {
        PlaceHolderView list = trips();
        waitFor("the empty view", () -> shows("No rides yet"));
        // An empty history hides the list and shows the empty view.
        assertEquals(View.GONE, list.getVisibility());
        ride("1005");
        // The ride is added after the first load, so only a refresh can show it.
        pullDown((SwipeRefreshLayout) front().findViewById(R.id.swiperefreshLayout));
        waitFor("the ride in place of the empty view", () -> shows("Completed") && !shows("No rides yet"));
    }

    /**
     * A finger's pull from the top of the list to its bottom. The spinner then settles in frames that
     * the host does not draw, so the refresh it ends in is called here.
     */
    private static void pullDown(SwipeRefreshLayout view) {
        long start = SystemClock.uptimeMillis();
        // Starts the touch near the top, at y = 10.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves in 50 px steps from 60 to 1000, with each event timed y ms after the start.
        for (int y = 60; y <= 1000; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        // Checks that the pull went far enough to trigger a refresh before forcing the listener.
        assertTrue("pulled far enough to refresh", view.isRefreshing());
        // Reads the layout's private listener field and calls it directly, because the refresh
        // itself is not run otherwise.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(view, "mListener").onRefresh();
    }

    @Test
    public void leavingTheTripsBeforeThePastRidesArriveKeepsTheAppRunning() {
        launch(SplashActivity.class);
        waitFor("home", () -> front() instanceof MainActivity && shows("Mini"));
        // The stand-in answers nothing while its store is held.
        synchronized (server.store) {
            click(R.id.trips_menu_btn);
            // The trips screen opens, but its past rides cannot arrive while the lock is held.
            waitFor("the trips", () -> front() instanceof TripHistoryActivity && front().findViewById(R.id.place_holder) != null);
            // Leaves before the reply, so the answer later arrives for a screen that is already
            // gone.
            front().onBackPressed();
            waitFor("home again", () -> front() instanceof MainActivity);
        }
        // Once the lock is released, the server answers the pending past-rides request.
        waitFor("the past rides answered", () -> server.served.containsKey(PAST));
        long settled = System.currentTimeMillis() + 1000;
        // Gives the late answer a second of wall-clock time to be delivered to the app.
        waitFor("the answer to reach the app", () -> System.currentTimeMillis() > settled);
        // Home still shows its services, so the late answer did not stop the app.
        assertTrue(shows("Mini"));
    }
}
