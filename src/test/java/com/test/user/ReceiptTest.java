/*
 * Checks the receipt screen that follows a ride, using a Mini ride with a 20% coupon that the
 * setup has already moved to riding. Each test ends or leaves the ride through the driver calls,
 * opens the receipt and reads the test server's store to confirm what the app sent. The fare
 * helper recomputes the expected price so that the screen text can be matched exactly. A helper
 * counts the rows in the list view shown in front, which the favourite-driver tests use. Reads of
 * the store hold its lock, because the server writes to the same objects from its own thread.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.sam.placer.PlaceHolderView;
import com.test.user.activities.FareActivity;
import com.test.user.activities.FavouriteDriverActivity;
import com.test.user.activities.MainActivity;
import com.test.user.activities.SplashActivity;
import com.test.user.activities.TrackingActivity;
import com.test.user.activities.TripHistoryActivity;

import java.util.Locale;

import backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ReceiptTest extends AppHost {

    /** A Mini ride (price card 1: 2.50 + 1.20 a km) from LONDON to Highbury with RIDE20 (20% off), now riding. */
    @Before
    public void aRideWithACouponUnderWay() throws Exception {
        // Order matters: the booking needs a logged-in user and a device position for its pickup.
        logIn();
        placeDevice(LONDON);
        bookAMiniToHighbury("RIDE20");
        // Each call moves booking 1 one status further, so the three calls must run in this order.
        for (String step : new String[]{"accept", "arrive", "start"}) {
            driver(step, "1");
        }
    }

    /** The fare of the Mini's price card over the km, less 20%, as the receipt shows it. */
    private static String fare(double km) {
        // Rounds the full fare to pence before taking the discount. For 3 km: 2.5 + 3.6 = 6.10.
        double amount = Math.round((2.5 + 1.2 * km) * 100) / 100.0;
        // Rounds the 20% to pence on its own and then subtracts it. For 6.10: round(122) / 100 =
        // 1.22, so the result is "£4.88". Locale.ROOT keeps the point as the decimal separator
        // whatever the default locale is.
        return String.format(Locale.ROOT, "£%.2f", amount - Math.round(amount * 20) / 100.0);
    }

    private void openReceipt() {
        launch(FareActivity.class, new Intent(app, FareActivity.class).putExtra("BOOKING_ID", "1"));
    }

    private JsonObject stored(String list, int index) {
        synchronized (server.store) {
            // The "bookings" list is read by position; any other list goes through byId with the
            // number as given. The deep copy lets assertions read a snapshot that the server
            // cannot change after the lock is released.
            return (list.equals("bookings") ? server.store.bookings.get(index) : server.store.byId(list, index)).deepCopy();
        }
    }

    private int rows() {
        return ((PlaceHolderView) front().findViewById(R.id.placeholder)).getChildCount();
    }

    @Test
    public void theEndedRideShowsTheFareForTheDistanceRiddenLessTheCouponAndOffersThePaymentMethods() throws Exception {
        // Moves the drop to the King's Cross coordinates before the ride ends, so the fare must
        // follow the new drop and not Highbury.
        assertDone(post("/public/api/user/booking/change_address", "booking_id=1&location=King%27s+Cross&latitude=51.532&longitude=-0.1233"));
        launch(SplashActivity.class);
        waitFor("the ride in progress", () -> front() instanceof MainActivity && shows("Go to ride"));
        clickText("Go to ride");
        waitFor("tracking", () -> front() instanceof TrackingActivity && shows("Riding Now"));
        driver("end", "1");
        // The distance runs from the pickup to the changed drop, with the same formula the server
        // uses.
        String fare = fare(Store.km(LONDON[0], LONDON[1], 51.532, -0.1233));
        waitFor("the receipt", () -> front() instanceof FareActivity && shows(fare) && shows("Pay " + fare));
        assertTrue(shows("RIDE20 saved £"));
        assertTrue(shows("Add Ravi to your favourite drivers"));
        click(R.id.finalise_button);
        waitFor("the payment methods", () -> shows("Payment methods") && shows("Cash") && shows("Wallet"));
        launch(TripHistoryActivity.class);
        waitFor("the ride in the trip history at its receipt's fare", () -> shows("Completed") && shows(fare));
    }

    @Test
    public void thePaymentMethodsStayOpenAndWorkWhenTheScreenTurns() throws Exception {
        // The ride is ended before the receipt opens, so the fare is already known.
        driver("end", "1");
        openReceipt();
        waitFor("the pay button", () -> shows("Pay £"));
        click(R.id.finalise_button);
        waitFor("the payment methods", () -> shows("Payment methods") && shows("Cash"));
        // The stand-in answers nothing while its store is held: the sheet is back before the fare.
        synchronized (server.store) {
            // The screen is rebuilt while replies are blocked, so the payment sheet has to come
            // back from the activity's own state and not from a new fare reply.
            front().recreate();
            waitFor("the payment methods again", () -> shows("Payment methods") && shows("Cash"));
            ShadowDialog.getLatestDialog().findViewById(R.id.root).performClick();
        }
        // Once the lock is released, the fare reply arrives; the latest dialog is then clicked
        // again and must open the cash method.
        waitFor("the fare again", () -> shows("Pay £"));
        ShadowDialog.getLatestDialog().findViewById(R.id.root).performClick();
        assertEquals("Open This Payment Method Cash", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRatingWithACommentIsStoredOnTheRide() throws Exception {
        driver("end", "1");
        openReceipt();
        // The submit button only exists once the rating card has been built from the ended ride.
        waitFor("the rating card", () -> front().findViewById(R.id.submit) != null);
        ((RatingBar) front().findViewById(R.id.ratingBar)).setRating(4);
        type(R.id.edittext, "Smooth ride");
        click(R.id.submit);
        waitFor("the rating stored", () -> stored("bookings", 0).has("rating"));
        assertEquals("4.0", stored("bookings", 0).get("rating").getAsString());
        assertEquals("Smooth ride", stored("bookings", 0).get("comment").getAsString());
        // A stored rating hides the submit button, so it cannot be sent twice.
        waitFor("the submit button gone", () -> front().findViewById(R.id.submit).getVisibility() == View.GONE);
    }

    @Test
    public void theDriverAddedAsFavouriteIsListedAndDeletingHimEmptiesTheList() throws Exception {
        driver("end", "1");
        openReceipt();
        waitFor("the favourite card", () -> shows("Add Ravi to your favourite drivers"));
        click(R.id.fav_image);
        // User 1 is the logged-in rider; the key appears once the server has recorded the
        // favourite.
        waitFor("Ravi a favourite", () -> stored("users", 1).has("favourite_drivers"));
        launch(FavouriteDriverActivity.class);
        waitFor("Ravi listed", () -> shows("Ravi") && shows("+447700900101") && rows() == 1);
        click(R.id.pop_up_menu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the first item, which deletes the driver.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        waitFor("the row gone", () -> rows() == 0);
        // The server keeps an empty array after the delete rather than removing the key.
        assertEquals(0, stored("users", 1).getAsJsonArray("favourite_drivers").size());
    }

    @Test
    public void noFavouriteDriversShowsTheStandInsMessageAndNoRows() {
        launch(FavouriteDriverActivity.class);
        waitFor("the message", () -> shows("You have no favourite drivers yet"));
        // The empty-state message is not counted as a row.
        assertEquals(0, rows());
    }

    @Test
    public void whileRidingTheReceiptWaitsAndTheRideEndedPushBringsTheFare() throws Exception {
        openReceipt();
        // The ride is still riding, so the receipt opens without a fare.
        waitFor("the pending receipt", () -> shows("Fare pending") && shows("Waiting for the fare"));
        // The favourite card only appears once the ride has ended.
        assertFalse(shows("Add Ravi to your favourite drivers"));
        click(R.id.finalise_button);
        waitFor("the wait message", () -> shows("Please Wait, Let driver input his fare"));
        driver("end", "1");
        // No drop change is made in this test, so the fare uses the original Highbury drop.
        String fare = fare(Store.km(LONDON[0], LONDON[1], 51.55, -0.1));
        waitFor("the fare", () -> shows("Pay " + fare) && shows("Add Ravi to your favourite drivers"));
    }
}
