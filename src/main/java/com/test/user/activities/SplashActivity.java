/*
 * Sends a single configuration request at launch and responds through the three APIFETCHER
 * callbacks that ApiManagerNew calls on this activity. The running-state callback toggles the
 * progress bar, the completion callback stores the raw reply and leaves, and the zero-result
 * callback writes the server's text into the message view and stays. The session manager is
 * created first because it supplies both the language applied before inflation and the login check
 * made after the reply.
 */
package com.test.user.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.test.user.R;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;

import java.util.Locale;

/**
 * The launcher. Applies the stored language, loads the app configuration that other screens
 * read through SessionManager.getAppConfig(), then opens the home screen for a logged-in user
 * and the login screen for anyone else.
 */
public class SplashActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "SplashActivity";
    private SessionManager sessionManager;
    private ApiManagerNew apiManagerNew;
    private ProgressBar progressBar;
    private TextView messageTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(this);
        // This must run before setContentView, because the layout is inflated with the resource
        // configuration in force at that moment; applying the locale afterwards would leave this
        // screen in the old language.
        applyLanguage(sessionManager.getLanguage());
        setContentView(R.layout.activity_splash);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        messageTxt = (TextView) findViewById(R.id.message_txt);
        apiManagerNew = new ApiManagerNew(this, this);
        try {
            // A null body is passed because this request takes no parameters. A thrown exception
            // is only logged, and the splash stays on screen.
            apiManagerNew._post(API_S.Tags.APP_CONFIGURATIONS, API_S.Endpoints.APP_CONFIGURATIONS, null, sessionManager);
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }

    /**
     * Puts the app's resources in the chosen locale, e.g. "ar", so the screens show it. No
     * language chosen yet keeps the device's.
     */
    private void applyLanguage(String language) {
        if (language == null || language.equals("")) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = getApplicationContext().getResources();
        // The current configuration is copied so that only the locale changes while density,
        // orientation and the other settings carry over.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
        // A state of 0 shows the bar; any other state hides it.
        progressBar.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        sessionManager.setAppConfig("" + script);
        startActivity(new Intent(this, sessionManager.isLoggedIn() ? MainActivity.class : LoginActivity.class));
        // Removes the splash from the back stack, so Back from the next screen does not return
        // here.
        finish();
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        messageTxt.setText("" + script);
    }
}
