/*
 * Lists and deletes saved cards through one ApiManagerNew that reports back to this activity. Each
 * request goes out with a tag, and onFetchComplete switches on that tag: it either rebuilds the
 * PlaceHolderView from the card list, or confirms a delete and asks for the list again. The
 * session and API managers are made in onCreate, so loadCards and each card's delete depend on
 * onCreate having run first.
 */
package com.test.user.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sam.placer.PlaceHolderView;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.test.user.R;
import com.test.user.activities.enterCardDetails.EnterCardDetailsActivity;
import com.test.user.models.ModelCards;
import com.test.user.models.ModelResultCheck;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

/**
 * The user's saved cards (VIEW_CARDS), each with a delete (DELETE_CARD); a new card is added
 * through EnterCardDetailsActivity. The list reloads on every resume and after a delete.
 */
public class CardListActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "CardListActivity";
    private LinearLayout root;
    private PlaceHolderView placeHolder;
    private SessionManager sessionManager;
    private ApiManagerNew apiManagerNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);
        root = (LinearLayout) findViewById(R.id.root);
        placeHolder = (PlaceHolderView) findViewById(R.id.place_holder);
        sessionManager = new SessionManager(this);
        apiManagerNew = new ApiManagerNew(this, this);
        // Adding a card happens on another screen, and the new card shows here through the reload
        // in onResume when this screen comes back.
        findViewById(R.id.add_card).setOnClickListener(view -> startActivity(new Intent(this, EnterCardDetailsActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCards();
    }

    private void loadCards() {
        try {
            // VIEW_CARDS sends no body, only the session. If the call cannot start, the error is
            // logged and the list stays as it was.
            apiManagerNew._post(API_S.Tags.VIEW_CARDS, API_S.Endpoints.VIEW_CARDS, null, sessionManager);
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            switch (APINAME) {
                case API_S.Tags.VIEW_CARDS:
                    // Clearing first makes each reply replace the rows rather than add to them, so
                    // a reload after a delete shows no stale row.
                    placeHolder.removeAllViews();
                    ModelCards modelCards = SingletonGson.getInstance().fromJson("" + script, ModelCards.class);
                    // If parsing or reading the data throws, the catch below only logs it, and
                    // because the rows were already removed the list is left empty.
                    for (int i = 0; i < modelCards.getData().size(); i++) {
                        placeHolder.addView(new HolderCard(modelCards.getData().get(i)));
                    }
                    break;
                case API_S.Tags.DELETE_CARD:
                    // The server's message confirms the delete. The list is then fetched again
                    // rather than the row being dropped locally, so the screen matches the server.
                    Snackbar.make(root, "" + SingletonGson.getInstance().fromJson("" + script, ModelResultCheck.class).message, Snackbar.LENGTH_SHORT).show();
                    loadCards();
                    break;
            }
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        // An unsuccessful reply shows its raw text; a null script shows as the word "null" because
        // of the string concatenation.
        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();
    }

    @Layout(R.layout.holder_card)
    class HolderCard {
        @com.sam.placer.annotations.View(R.id.card_number)
        TextView cardNumber;

        ModelCards.DataBean card;

        HolderCard(ModelCards.DataBean card) {
            this.card = card;
        }

        @Resolve
        private void setData() {
            // Shows the number and expiry as "number   month/year", with three spaces between
            // them.
            cardNumber.setText(card.getCard_number() + "   " + card.getExp_month() + "/" + card.getExp_year());
        }

        @Click(R.id.delete)
        private void delete() {
            HashMap<String, String> data = new HashMap<>();
            // The card is named by its id as a string, and the reply comes back to onFetchComplete
            // under DELETE_CARD.
            data.put("card_id", "" + card.getId());
            try {
                apiManagerNew._post(API_S.Tags.DELETE_CARD, API_S.Endpoints.DELETE_CARD, data, sessionManager);
            } catch (Exception e) {
                ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
            }
        }
    }
}
