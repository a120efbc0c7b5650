/*
 * Lets the user change their password. The done button checks the three fields and sends the old
 * and new passwords to the change-password endpoint through ApiManagerNew. The activity is its own
 * APIFETCHER. The running state shows or hides a progress dialog, a full reply shows the server's
 * message and closes the screen, and a zero result shows the reply text and leaves the screen open
 * for another try.
 */
package com.test.user.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.test.user.R;
import com.test.user.models.ModelChangePassword;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

public class ChangePasswordActivity extends Activity implements ApiManagerNew.APIFETCHER {
    private final String TAG="ChangePasswordActivity";
    @Bind(R.id.ll_back_change_password)
    LinearLayout llBackChangePassword;
    @Bind(R.id.edt_o_pass)
    EditText edtOPass;
    @Bind(R.id.edt_n_pass)
    EditText edtNPass;
    @Bind(R.id.edt_c_pass)
    EditText edtCPass;
    @Bind(R.id.ll_done_change_password)
    CardView llDoneChangePassword;
    private ApiManagerNew apiManager;
    private ProgressDialog progressDialog;
    private SessionManager sessionManager;
    @Bind(R.id.root)
    LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ButterKnife.bind(this);
        // Created before the listeners are set, so a tap on done can post at once; the activity
        // serves as both the callback and the context.
        apiManager = new ApiManagerNew(this, this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("" + getResources().getString(R.string.loading));
        sessionManager = new SessionManager(this);
        llBackChangePassword.setOnClickListener(view -> finish());
        llDoneChangePassword.setOnClickListener(view -> {
            // The checks run in order: all three fields must be non-empty, then edtNPass must
            // equal edtCPass exactly. Example: values abc, x1 and x2 pass the first check, then
            // give the mismatch toast, and nothing is sent.
            if (!edtOPass.getText().toString().equals("")
                    && !edtNPass.getText().toString().equals("")
                    && !edtCPass.getText().toString().equals("")) {
                if (edtNPass.getText().toString().equals("" + edtCPass.getText().toString())) {
                    try {
                        HashMap<String, String> data = new HashMap<>();
                        // Only two values are sent; the confirmation field is compared locally and
                        // never posted.
                        data.put("old_password", "" + edtOPass.getText().toString());
                        data.put("new_password", "" + edtNPass.getText().toString());
                        apiManager._post("CHANGE_PASSWORD", "https://www.taxi.example/public/api/user/change-password", data, sessionManager);
                    } catch (Exception e) {
                        ApporioLog.logE(TAG,"Exception caught while calling API "+ e.getMessage());
                    }
                } else {
                    Toast.makeText(this, R.string.password_doesnt_match, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "" + getResources().getString(R.string.required_field_missing), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
        // State 0 shows the dialog; any other state dismisses it, but only if it is still showing.
        if (state == 0) {
            progressDialog.show();
        } else {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        // The screen closes after the toast even if the message is null, in which case the toast
        // reads null.
        ModelChangePassword modelChangePassword = SingletonGson.getInstance().fromJson("" + script, ModelChangePassword.class);
        Toast.makeText(this, "" + modelChangePassword.getMessage(), Toast.LENGTH_SHORT).show();
        finish();

    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        // The raw reply text is shown and the screen stays open, so the fields keep their contents
        // for a retry.
        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();
    }
}
