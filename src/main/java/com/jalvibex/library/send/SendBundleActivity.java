/*
 * Reads a description and an e-mail from its layout. When send is pressed, it saves them as a bug
 * report of the current generation, then asks the send manager to send kept reports. It then shows
 * a notice that closes the screen when dismissed. Pressing back with a non-blank description asks
 * for confirmation before closing; with a blank one the screen closes at once.
 */
package com.jalvibex.library.send;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.dialog.ConfirmationDialog;
import com.jalvibex.library.dialog.DialogListener;
import com.jalvibex.library.dialog.InfoDialog;

/**
 * The SDK's screen where the user describes and sends a report. Touches on it are not recorded.
 * The report is kept as a bug report of this run and sent at once; the user's e-mail is kept for
 * later reports. Leaving with a description written asks first.
 */
public class SendBundleActivity extends Activity {
    private EditText descriptionView;
    private EditText emailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jalvibex_send_bundle);
        descriptionView = (EditText) findViewById(R.id.jalvibex_description);
        emailView = (EditText) findViewById(R.id.jalvibex_email);
        // Prefilled from the core's user e-mail; send() writes the edited value back through the
        // preferences.
        emailView.setText(JalvibexCore.getInstance().getUserEmail());

        findViewById(R.id.jalvibex_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        JalvibexCore core = JalvibexCore.getInstance();
        String description = descriptionView.getText().toString().trim();
        String email = emailView.getText().toString().trim();
        // A blank field is stored as null, not as an empty string.
        core.getPreferences().setUserEmail(email.isEmpty() ? null : email);

        // The title is the description's first line, or the stock title when the description is
        // blank. For example, "Crash\non login" gives the title "Crash", while the full text stays
        // the description.
        SendBundleInfo report = new SendBundleInfo(core.getSessionId(), description.isEmpty() ? getString(R.string.jalvibex_report_title) : description.split("\n")[0],
                description, core.getOptions().getReportPriority());
        report.type = Report.Type.Bug;
        report.Email = core.getUserEmail();
        // Saved before send() is called, because sending collects the reports kept in the reports
        // directory.
        core.getStorage().saveReport(report, core.getRecordingConfig().getGeneration());
        core.getSendManager().send();

        // The notice shows right away; sending runs on the SDK's executors and is not awaited.
        InfoDialog dialog = new InfoDialog(this);
        dialog.setDescriptionResId(R.string.jalvibex_report_sent);
        dialog.setListener(new DialogListener() {
            @Override
            public void onPositiveClick() {
            }

            @Override
            public void onDismiss() {
                // The screen closes on dismissal, not in the positive-click handler.
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Trimmed the same way as in send(), so whitespace alone leaves without asking.
        if (descriptionView.getText().toString().trim().isEmpty()) {
            super.onBackPressed();
            return;
        }

        ConfirmationDialog dialog = new ConfirmationDialog(this);
        dialog.setTitle(R.string.jalvibex_discard_title);
        dialog.setDescriptionText(getString(R.string.jalvibex_discard_description));
        dialog.setPositiveText(getString(R.string.jalvibex_discard));
        dialog.setNegativeText(getString(R.string.jalvibex_keep_writing));
        dialog.setListener(new DialogListener() {
            @Override
            public void onPositiveClick() {
                // Discarding closes without saving anything; dismissing the dialog returns to
                // editing.
                finish();
            }

            @Override
            public void onDismiss() {
            }
        });
        dialog.show();
    }
}
