/*
 * Shows the current language and lets the user change it. The language list is read once from the
 * stored app config. The same list fills both the label and the single-choice dialog, so a dialog
 * row index is also a list index. Picking a language stores its locale, closes this screen and
 * MainActivity if it is open, and opens SplashActivity, so the app starts again in that language.
 */
package com.test.user.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.test.user.R;
import com.test.user.models.ModelAppConfiguration;
import com.test.user.utils.SessionManager;

import java.util.List;

/**
 * The settings the app keeps: the language, shown by name and changed as the drawer changes it
 * (SessionManager.setLanguage, then a restart from SplashActivity).
 */
public class SettingsActivity extends AppCompatActivity {

    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        sessionManager = new SessionManager(this);
        // Read once, and the dialog indexes this same list, so a tapped row maps back to its
        // language.
        List<ModelAppConfiguration.DataBean.LanguagesBean> languages = sessionManager.getAppConfig().getData().getLanguages();
        for (ModelAppConfiguration.DataBean.LanguagesBean language : languages) {
            // Languages are matched by locale. If none matches, the label keeps its layout text.
            // If several match, the last one's name is shown.
            if (language.getLocale().equals(sessionManager.getLanguage())) {
                ((TextView) findViewById(R.id.language_txt)).setText("" + language.getName());
            }
        }
        findViewById(R.id.language).setOnClickListener(view -> {
            try {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
                builderSingle.setTitle(R.string.select_language);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
                for (ModelAppConfiguration.DataBean.LanguagesBean language : languages) {
                    arrayAdapter.add("" + language.getName());
                }
                builderSingle.setNegativeButton(getResources().getString(R.string.cancel), (dialogInterface, which) -> dialogInterface.dismiss());
                builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
                    // which is the row index, and it equals the index in languages because the
                    // rows were added in list order.
                    sessionManager.setLanguage("" + languages.get(which).getLocale());
                    finish();
                    // MainActivity.activity is null if the main screen never opened, and then only
                    // this screen is closed.
                    if (MainActivity.activity != null) {
                        MainActivity.activity.finish();
                    }
                    startActivity(new Intent(this, SplashActivity.class));
                    dialog.dismiss();
                });
                builderSingle.show();
            } catch (Exception e) {
                // Any exception while building the dialog shows its message in a snackbar on the
                // tapped view.
                Snackbar.make(view, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
    }
}
