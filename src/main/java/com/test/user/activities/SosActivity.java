/*
 * Splits the three list extras into parallel arrays and shows one row per name. A tap uses the
 * row's position to pick both the SOS id and the number. The SOS request and the dial intent go
 * out together: the dialer opens at once without waiting for the server. The server's reply is
 * shown later as a snackbar.
 */
package com.test.user.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.test.user.R;
import com.test.user.models.ModelResultCheck;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

/**
 * The SOS contacts of the ride (extras SOS_ID, SOS_NAMES, SOS_NUMBERS, each entry ended by "__",
 * and BOOKING_ID). Choosing one sends SOS_REQUEST for the booking and dials its number.
 */
public class SosActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "SosActivity";
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);
        root = (LinearLayout) findViewById(R.id.root);
        // The arrays line up by index: row i shows names[i] and numbers[i] and sends ids[i]. For
        // example, "1__2__" with "A__B__" gives ids {"1","2"} and two rows.
        final String[] ids = entries("SOS_ID"), names = entries("SOS_NAMES"), numbers = entries("SOS_NUMBERS");
        ArrayAdapter<String> contacts = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Rows are counted from names, so numbers and ids need at least as many entries.
        for (int i = 0; i < names.length; i++) {
            contacts.add(names[i] + "\n" + numbers[i]);
        }
        ListView sosList = (ListView) findViewById(R.id.sos_list);
        sosList.setAdapter(contacts);
        final ApiManagerNew apiManagerNew = new ApiManagerNew(this, this);
        final SessionManager sessionManager = new SessionManager(this);
        sosList.setOnItemClickListener((parent, view, position, id) -> {
            HashMap<String, String> data = new HashMap<>();
            // A missing BOOKING_ID is sent as the text "null", because of "" +.
            data.put("booking_id", "" + getIntent().getStringExtra("BOOKING_ID"));
            data.put("sos_id", ids[position]);
            try {
                apiManagerNew._post(API_S.Tags.SOS_REQUEST, API_S.Endpoints.SOS_REQUEST, data, sessionManager);
            } catch (Exception e) {
                ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
            }
            // ACTION_DIAL only fills in the number and leaves the call to the user. It runs
            // whether or not the post threw.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers[position])));
        });
    }

    /** The entries of a "__"-ended list extra; "" holds none. */
    private String[] entries(String extra) {
        String joined = "" + getIntent().getStringExtra(extra);
        // split drops trailing empty strings, so "A__B__" yields two entries, not three.
        return joined.isEmpty() ? new String[0] : joined.split("__");
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            // The SOS request's reply message is shown in a long snackbar.
            Snackbar.make(root, "" + SingletonGson.getInstance().fromJson("" + script, ModelResultCheck.class).message, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        // A failed SOS request shows the server's text, but the dialer has already opened.
        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();
    }
}
