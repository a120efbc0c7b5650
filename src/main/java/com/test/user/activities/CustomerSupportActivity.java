/*
 * Submits one support query per tap of send and shows the server's reply message. The API and
 * session managers exist only as locals of onCreate, captured by the send listener, so every send
 * reuses the same pair. A parsed reply clears the query box, while an unsuccessful reply shows its
 * text and keeps the query for another try.
 */
package com.test.user.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.test.user.R;
import com.test.user.models.ModelResultCheck;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

/**
 * Sends the user's query to customer support (CUSTOMER_SUPPORT); an empty query is not sent.
 */
public class CustomerSupportActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "CustomerSupportActivity";
    private LinearLayout root;
    private EditText queryEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_support);
        root = (LinearLayout) findViewById(R.id.root);
        queryEdt = (EditText) findViewById(R.id.query_edt);
        ApiManagerNew apiManagerNew = new ApiManagerNew(this, this);
        SessionManager sessionManager = new SessionManager(this);
        findViewById(R.id.send).setOnClickListener(view -> {
            // Whitespace alone counts as empty, and the query that is sent is trimmed too.
            if (queryEdt.getText().toString().trim().equals("")) {
                Snackbar.make(root, R.string.required_field_missing, Snackbar.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, String> data = new HashMap<>();
            data.put("query", queryEdt.getText().toString().trim());
            try {
                apiManagerNew._post(API_S.Tags.CUSTOMER_SUPPORT, API_S.Endpoints.CUSTOMER_SUPPORT, data, sessionManager);
            } catch (Exception e) {
                // If the request cannot be started it is only logged: no snackbar appears and the
                // query stays in the box.
                ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
            }
        });
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            // A successful reply stays on screen longer than the error snackbar. The box clears
            // only after the message is shown, so if parsing throws, the query is kept.
            Snackbar.make(root, "" + SingletonGson.getInstance().fromJson("" + script, ModelResultCheck.class).message, Snackbar.LENGTH_LONG).show();
            queryEdt.setText("");
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();
    }
}
