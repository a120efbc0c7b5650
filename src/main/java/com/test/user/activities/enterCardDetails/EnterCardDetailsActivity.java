/*
 * One tap of submit runs two stages: createToken() parses the expiry and asks the Stripe SDK for a
 * card token, and only its success callback posts that token through ApiManagerNew. Stripe
 * failures arrive in onError and server refusals in onFetchResultZero; both are shown as long
 * snackbars and leave the screen open for another try. The submit label follows only the server
 * request's running state, not the tokenising step.
 */
package com.test.user.activities.enterCardDetails;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.test.user.R;
import com.test.user.models.ModelResultCheck;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

/**
 * Adds a card: the card service turns the number, expiry (MM/YY) and CVV into a token, which
 * SEND_STRIPE_TOKEN saves for the user. A refusal of either is shown; a saved card closes the
 * screen.
 */
public class EnterCardDetailsActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "EnterCardDetailsActivity";
    private LinearLayout root;
    private EditText cardNumberEdt, expiryEdt, cvvEdt;
    private TextView submit;
    private SessionManager sessionManager;
    private ApiManagerNew apiManagerNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_card_details);
        root = (LinearLayout) findViewById(R.id.root);
        cardNumberEdt = (EditText) findViewById(R.id.card_number_edt);
        expiryEdt = (EditText) findViewById(R.id.expiry_edt);
        cvvEdt = (EditText) findViewById(R.id.cvv_edt);
        submit = (TextView) findViewById(R.id.submit);
        sessionManager = new SessionManager(this);
        apiManagerNew = new ApiManagerNew(this, this);
        submit.setOnClickListener(view -> createToken());
    }

    private void createToken() {
        // An expiry not of the form MM/YY is left as 0/0, which the card service refuses.
        String[] expiry = expiryEdt.getText().toString().trim().split("/");
        int month = 0, year = 0;
        try {
            // Each part is trimmed again because only the whole text was trimmed: "08 / 27" splits
            // into "08 " and " 27", giving month 8 and year 27.
            month = Integer.parseInt(expiry[0].trim());
            year = Integer.parseInt(expiry[1].trim());
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Expiry not MM/YY: " + e.getMessage());
        }
        // The token request is asynchronous; nothing reaches this app's server until onSuccess
        // runs with the token.
        new Stripe(this).createCardToken(cardNumberEdt.getText().toString(), month, year, cvvEdt.getText().toString(), new Stripe.TokenCallback() {
            @Override
            public void onSuccess(String token) {
                HashMap<String, String> data = new HashMap<>();
                // Only the token goes into this request; the card number and CVV are not part of
                // its body.
                data.put("token", token);
                try {
                    apiManagerNew._post(API_S.Tags.SEND_STRIPE_TOKEN, API_S.Endpoints.SEND_STRIPE_TOKEN, data, sessionManager);
                } catch (Exception e) {
                    ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                Snackbar.make(root, "" + message, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
        // A state of 0 switches the label to the submitting text; any other state restores the
        // submit label.
        submit.setText(state == 0 ? R.string.submitting : R.string.ADD_CARD_ACTIVITY_submit);
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            Toast.makeText(this, "" + SingletonGson.getInstance().fromJson("" + script, ModelResultCheck.class).message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
        // This runs even when parsing fails, so any completed reply closes the screen; only the
        // zero-result path keeps it open.
        finish();
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        Snackbar.make(root, "" + script, Snackbar.LENGTH_LONG).show();
    }
}
