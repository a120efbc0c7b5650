/*
 * Loads the user's referral code and the offer text once, on open, into two TextViews. The share
 * button reads those views back, so they are the only state passed from the reply to sharing. A
 * failed or empty reply leaves the code blank, and the share button then does nothing.
 */
package com.test.user.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.test.user.R;
import com.test.user.models.ModelReferAndEarn;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

/**
 * The user's referral code and the offer's text (REFER_AND_EARN), shared through the share sheet.
 */
public class ReferAndEarnActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "ReferAndEarnActivity";
    private LinearLayout root;
    private TextView referralCode, referText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_and_earn);
        root = (LinearLayout) findViewById(R.id.root);
        referralCode = (TextView) findViewById(R.id.referral_code);
        referText = (TextView) findViewById(R.id.refer_text);
        // Sharing waits for the code: before the reply there is nothing to share.
        findViewById(R.id.share).setOnClickListener(view -> {
            // Only the code is checked; the offer text may still be blank.
            if (referralCode.getText().length() == 0) {
                return;
            }
            // The shared text is the offer text, a space, then the code. For example, "Join now"
            // and "ABC" give "Join now ABC".
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, referText.getText() + " " + referralCode.getText());
            // The chooser lets the user pick the app, titled with R.string.share.
            startActivity(Intent.createChooser(send, getString(R.string.share)));
        });
        try {
            // No body is sent, only the session from a new SessionManager.
            new ApiManagerNew(this, this)._post(API_S.Tags.REFER_AND_EARN, API_S.Endpoints.REFER_AND_EARN, null, new SessionManager(this));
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
            ModelReferAndEarn modelReferAndEarn = SingletonGson.getInstance().fromJson("" + script, ModelReferAndEarn.class);
            referralCode.setText("" + modelReferAndEarn.getData().getReferral_code());
            referText.setText("" + modelReferAndEarn.getData().getRefer_text());
        } catch (Exception e) {
            // A parse failure is only logged, so the code stays empty and sharing stays off.
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();
    }
}
