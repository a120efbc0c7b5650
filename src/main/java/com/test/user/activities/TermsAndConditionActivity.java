/*
 * Posts one CMS_PAGES request carrying the slug from slug(), then fills the title and text views
 * from the parsed reply; a zero-result reply shows the server's text in a snackbar instead.
 * Because slug() is protected and read only when the request is built, a subclass can reuse this
 * screen and layout for another page by overriding it.
 */
package com.test.user.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.test.user.R;
import com.test.user.models.ModelCmsPages;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

/**
 * Shows the terms and conditions page (CMS_PAGES, slug "terms_and_conditions"): its title and text.
 */
public class TermsAndConditionActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "CmsPage";
    private LinearLayout root;
    private TextView pageTitle, pageText;

    /**
     * The page of CMS_PAGES this screen shows.
     */
    protected String slug() {
        return "terms_and_conditions";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cms_page);
        root = (LinearLayout) findViewById(R.id.root);
        pageTitle = (TextView) findViewById(R.id.page_title);
        pageText = (TextView) findViewById(R.id.page_text);
        HashMap<String, String> data = new HashMap<>();
        // The slug is the only request parameter, and it is read once, here in onCreate.
        data.put("slug", slug());
        try {
            new ApiManagerNew(this, this)._post(API_S.Tags.CMS_PAGES, API_S.Endpoints.CMS_PAGES, data, new SessionManager(this));
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }

    /**
     * This screen has no progress view, so the running state is ignored.
     */
    @Override
    public void onAPIRunningState(int state, String APINAME) {
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            // Gson maps the reply text onto ModelCmsPages. If the reply has no data object,
            // getData() returns null, and the resulting exception is caught below and only logged,
            // leaving the views as inflated.
            ModelCmsPages modelCmsPages = SingletonGson.getInstance().fromJson("" + script, ModelCmsPages.class);
            pageTitle.setText("" + modelCmsPages.getData().getTitle());
            pageText.setText("" + modelCmsPages.getData().getDescription());
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();
    }
}
