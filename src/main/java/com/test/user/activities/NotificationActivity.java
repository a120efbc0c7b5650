/*
 * Fetches the promotions once, when the screen opens, and lists them. The request is posted with a
 * new SessionManager. The reply is parsed into the adapter the list view already shows, so the
 * rows appear as soon as it arrives.
 */
package com.test.user.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.test.user.R;
import com.test.user.models.ModelPromotionalNotification;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

/**
 * The promotions (PROMOTIONAL_NOTIFICATION), each as its title over its message.
 */
public class NotificationActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "NotificationActivity";
    private LinearLayout root;
    private ArrayAdapter<String> notifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        root = (LinearLayout) findViewById(R.id.root);
        // Each entry is a single text row built as the title, a newline, then the message.
        notifications = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.notifications)).setAdapter(notifications);
        try {
            // Runs on each onCreate, so a recreated screen, such as after a rotation, fetches the
            // list again.
            new ApiManagerNew(this, this)._post(API_S.Tags.PROMOTIONAL_NOTIFICATION, API_S.Endpoints.PROMOTIONAL_NOTIFICATION, null, new SessionManager(this));
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }

    /**
     * No progress is shown, and the list simply fills when the reply arrives.
     */
    @Override
    public void onAPIRunningState(int state, String APINAME) {
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            ModelPromotionalNotification model = SingletonGson.getInstance().fromJson("" + script, ModelPromotionalNotification.class);
            // Rows are appended to the adapter. An empty data list leaves the screen blank with no
            // message.
            for (ModelPromotionalNotification.DataBean promotion : model.getData()) {
                notifications.add(promotion.getTitle() + "\n" + promotion.getMessage());
            }
        } catch (Exception e) {
            // A parse failure is only logged, and the list stays as it was.
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();
    }
}
