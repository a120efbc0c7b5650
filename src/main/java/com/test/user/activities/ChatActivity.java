/*
 * Runs the driver chat for one booking with a single ApiManagerNew whose replies come back to this
 * activity. The post helper adds the BOOKING_ID extra to every request, so both listing and
 * sending are tied to that booking. onFetchComplete treats each reply as the whole message list
 * and rebuilds the adapter from it. It empties the input only when the reply was to a send, so a
 * send that fails keeps the typed text.
 */
package com.test.user.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.test.user.R;
import com.test.user.models.ModelChat;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

/**
 * The ride's messages with its driver (extras DRIVER_IMAGE, DRIVER_NAME, STATUS, BOOKING_ID):
 * VIEW_CHAT lists them, SEND_CHAT_MESSAGE sends one and its reply lists them again. An empty
 * message is not sent.
 */
public class ChatActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "ChatActivity";
    private LinearLayout root;
    private EditText messageEdt;
    private ArrayAdapter<String> messages;
    private ApiManagerNew apiManagerNew;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        root = (LinearLayout) findViewById(R.id.root);
        messageEdt = (EditText) findViewById(R.id.message_edt);
        ((TextView) findViewById(R.id.driver_name)).setText("" + getIntent().getStringExtra("DRIVER_NAME"));
        ((TextView) findViewById(R.id.status)).setText("" + getIntent().getStringExtra("STATUS"));
        // The DRIVER_IMAGE extra is a path appended to a fixed base address.
        Glide.with(this).load("https://www.ridehub.example/public/" + getIntent().getStringExtra("DRIVER_IMAGE"))
                .into((CircleImageView) findViewById(R.id.driver_image));
        messages = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.messages)).setAdapter(messages);
        apiManagerNew = new ApiManagerNew(this, this);
        sessionManager = new SessionManager(this);
        // The first listing passes an empty, mutable map because post adds booking_id to it.
        post(API_S.Tags.VIEW_CHAT, API_S.Endpoints.VIEW_CHAT, new HashMap<String, String>());
        findViewById(R.id.send).setOnClickListener(view -> {
            // Whitespace-only input counts as empty, and the message sent is trimmed the same way.
            if (messageEdt.getText().toString().trim().equals("")) {
                Snackbar.make(root, R.string.required_field_missing, Snackbar.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, String> data = new HashMap<>();
            data.put("message", messageEdt.getText().toString().trim());
            post(API_S.Tags.SEND_CHAT_MESSAGE, API_S.Endpoints.SEND_CHAT_MESSAGE, data);
        });
    }

    private void post(String tag, String url, HashMap<String, String> data) {
        // Writes into the caller's map, so that map must be mutable. A missing extra is sent as
        // "null".
        data.put("booking_id", "" + getIntent().getStringExtra("BOOKING_ID"));
        try {
            apiManagerNew._post(tag, url, data, sessionManager);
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
            ModelChat modelChat = SingletonGson.getInstance().fromJson("" + script, ModelChat.class);
            // Clearing before adding makes each reply replace the shown list instead of appending
            // duplicates. Each row reads "sender: message".
            messages.clear();
            for (ModelChat.DataBean message : modelChat.getData()) {
                messages.add(message.getSender() + ": " + message.getMessage());
            }
            if (APINAME.equals(API_S.Tags.SEND_CHAT_MESSAGE)) {
                messageEdt.setText("");
            }
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();
    }
}
