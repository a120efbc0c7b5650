/*
 * Drives the app's card and wallet screens end to end, logged in and placed in London before each
 * test. Each test opens a screen, types and clicks, then waits on a condition over the front
 * activity. It then asserts on what the screen shows and on the store's cards or
 * wallet_transactions. Cards go in through the form reached from the card list's add button, and
 * one test opens the payment options with the extras a checkout would send.
 */
package com.test.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.test.user.activities.CardListActivity;
import com.test.user.activities.MainActivity;
import com.test.user.activities.SplashActivity;
import com.test.user.activities.WalletActivity;
import com.test.user.activities.enterCardDetails.EnterCardDetailsActivity;
import com.test.user.activities.paymentOptions.PaymentOptions;

import org.junit.Before;
import org.junit.Test;

public class WalletTest extends AppHost {

    @Before
    public void loggedInInLondon() {
        logIn();
        placeDevice(LONDON);
    }

    /**
     * Goes in through the splash screen, waits for home to show Mini, clicks item, then waits
     * until an activity of class screen is in front.
     */
    private void openFromDrawer(int item, Class<?> screen) {
        launch(SplashActivity.class);
        waitFor("home", () -> front() instanceof MainActivity && shows("Mini"));
        click(item);
        waitFor(screen.getSimpleName(), () -> screen.isInstance(front()));
    }

    /**
     * The expiry 12/40 and CVV 123 are fixed, so only the number varies; a card list with its add
     * button must be in front.
     */
    private void enterCard(String number) {
        click(R.id.add_card);
        waitFor("the card form", () -> front() instanceof EnterCardDetailsActivity);
        type(R.id.card_number_edt, number);
        type(R.id.expiry_edt, "12/40");
        type(R.id.cvv_edt, "123");
        click(R.id.submit);
    }

    @Test
    public void anAddedCardShowsInTheListAndOnThePaymentOptionsAndDeletingItRemovesIt() {
        openFromDrawer(R.id.payment_menu_btn, CardListActivity.class);
        enterCard("4242 4242 4242 4242");
        // The list row shows the last four digits masked and then the expiry typed in enterCard.
        waitFor("the card in the list", () -> front() instanceof CardListActivity && shows("**** 4242   12/40"));

        // As the checkout opens the payment options.
        front().startActivity(new Intent(front(), PaymentOptions.class).putExtra("PAYMENT_OPTION_ID", "1")
                .putExtra("CREDIT_CARD_ID", "").putExtra("NAVIGATION", "1").putExtra("CHECKOUT_ID", "1"));
        waitFor("the card among the payment options", () -> shows("Card **** 4242") && shows("Cash"));
        // Back must land on the card list, which the next wait checks before Delete is clicked.
        front().onBackPressed();

        waitFor("the card list", () -> front() instanceof CardListActivity);
        clickText("Delete");
        waitFor("the card to go", () -> !shows("**** 4242"));
        // Checking the store as well proves the card left the server, not just the screen.
        assertTrue(server.store.list("cards").isEmpty());
    }

    @Test
    public void aCardNumberThatFailsTheCheckIsRefused() {
        launch(CardListActivity.class);
        // The last digit is 1 instead of 2, so the number fails the check.
        enterCard("4242 4242 4242 4241");
        waitFor("the refusal", () -> shows("Your card number is incorrect"));
        // The form stays in front and nothing reaches the store.
        assertTrue(front() instanceof EnterCardDetailsActivity);
        assertTrue(server.store.list("cards").isEmpty());
    }

    @Test
    public void addingMoneyRaisesTheBalanceAndListsTheTransaction() {
        openFromDrawer(R.id.wallet_btn, WalletActivity.class);
        TextView balance = (TextView) front().findViewById(R.id.wallet_balance);
        // A new wallet starts at 0.00, so 50.00 later shows the added amount alone.
        waitFor("the balance", () -> balance.getText().toString().equals("0.00"));
        type(R.id.amount_edt, "50");
        click(R.id.add_money);
        waitFor("the new balance", () -> balance.getText().toString().equals("50.00"));
        assertTrue(shows("50.00   Money added"));
    }

    @Test
    public void moreTransactionsLoadBelowTheFirstPage() {
        // Twelve transactions are seeded straight into the store, under its lock, before the
        // wallet screen loads them.
        synchronized (server.store) {
            for (int i = 1; i <= 12; i++) {
                JsonObject transaction = new JsonObject();
                transaction.addProperty("id", i);
                transaction.addProperty("user_id", 1);
                transaction.addProperty("amount", i);
                transaction.addProperty("narration", "Ride " + i);
                transaction.addProperty("date", "2024-01-01 10:00");
                server.store.data.getAsJsonArray("wallet_transactions").add(transaction);
            }
        }
        launch(WalletActivity.class);
        ListView list = (ListView) front().findViewById(R.id.transactions);
        View more = front().findViewById(R.id.load_more);
        // The first page holds ten of the twelve, with the load-more view visible.
        waitFor("the first page", () -> list.getAdapter().getCount() == 10 && more.getVisibility() == View.VISIBLE);
        // The balance is the sum of amounts 1 through 12, which is 78.
        assertEquals("78.00", ((TextView) front().findViewById(R.id.wallet_balance)).getText().toString());
        // The highest amount, 12, heads the list.
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith("12.00   Ride 12"));
        more.performClick();
        // Once all 12 rows are in, nothing is left to load and the view hides.
        waitFor("the second page below it", () -> list.getAdapter().getCount() == 12 && more.getVisibility() == View.GONE);
        // Ride 1, the last of twelve, lands at index 11 below the first page.
        assertTrue(((String) list.getAdapter().getItem(11)).startsWith("1.00   Ride 1"));
    }
}
