/*
 * Every request goes through post(), which wraps the shared ApiManagerNew and logs any thrown
 * exception, and every reply arrives in onFetchComplete, which branches on the request tag. The
 * nextPageUrl field carries state between calls: each balance or page reply overwrites it, and the
 * load-more link posts straight to it as the URL. Adding money posts the amount, shows the reply's
 * message, clears the field and then re-requests the balance, whose reply clears the list and
 * rebuilds it from the first page.
 */
package com.test.user.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.test.user.R;
import com.test.user.models.ModelResultCheck;
import com.test.user.models.ModelWallet;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

/**
 * The wallet's balance and transactions (WALLET_BALANCE; further pages with
 * LOAD_MORE_TRANSACTION on the reply's next_page_url), and adding money (ADD_MONEY_IN_WALLET),
 * after which the first page loads again.
 */
public class WalletActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "WalletActivity";
    private LinearLayout root;
    private TextView walletBalance, loadMore;
    private EditText amountEdt;
    private ArrayAdapter<String> transactions;
    private String nextPageUrl = "";
    private SessionManager sessionManager;
    private ApiManagerNew apiManagerNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        root = (LinearLayout) findViewById(R.id.root);
        walletBalance = (TextView) findViewById(R.id.wallet_balance);
        loadMore = (TextView) findViewById(R.id.load_more);
        amountEdt = (EditText) findViewById(R.id.amount_edt);
        // Each row is one string built in onFetchComplete. simple_list_item_1 shows it in a single
        // text view, where the newline puts the date under the amount and narration.
        transactions = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.transactions)).setAdapter(transactions);
        sessionManager = new SessionManager(this);
        apiManagerNew = new ApiManagerNew(this, this);

        findViewById(R.id.add_money).setOnClickListener(view -> {
            // Only blank input is refused here; any other text is sent as typed and judged by the
            // server.
            if (amountEdt.getText().toString().trim().equals("")) {
                Snackbar.make(root, R.string.required_field_missing, Snackbar.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, String> data = new HashMap<>();
            data.put("amount", amountEdt.getText().toString().trim());
            post(API_S.Tags.ADD_MONEY_IN_WALLET, API_S.Endpoints.ADD_MONEY_IN_WALLET, data);
        });
        // The page URL is read at tap time, so the link follows whichever reply arrived last.
        loadMore.setOnClickListener(view -> post(API_S.Tags.LOAD_MORE_TRANSACTION, nextPageUrl, null));
        post(API_S.Tags.WALLET_BALANCE, API_S.Endpoints.WALLET_BALANCE, null);
    }

    private void post(String tag, String url, HashMap<String, String> data) {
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
            switch (APINAME) {
                case API_S.Tags.WALLET_BALANCE:
                    // There is no break here: the first page clears the list and then falls
                    // through to the shared parsing below, while a later page appends to what is
                    // already listed.
                    transactions.clear();
                case API_S.Tags.LOAD_MORE_TRANSACTION:
                    ModelWallet modelWallet = SingletonGson.getInstance().fromJson("" + script, ModelWallet.class);
                    // The balance is redrawn from every page reply, not only from the first.
                    walletBalance.setText("" + modelWallet.getWallet_balance());
                    for (ModelWallet.DataBean transaction : modelWallet.getData()) {
                        transactions.add(transaction.getAmount() + "   " + transaction.getNarration() + "\n" + transaction.getDate());
                    }
                    nextPageUrl = "" + modelWallet.getNext_page_url();
                    // For example, a reply whose next_page_url is "" hides the link, while any
                    // non-empty value shows it.
                    loadMore.setVisibility(nextPageUrl.equals("") ? View.GONE : View.VISIBLE);
                    break;
                case API_S.Tags.ADD_MONEY_IN_WALLET:
                    Snackbar.make(root, "" + SingletonGson.getInstance().fromJson("" + script, ModelResultCheck.class).message, Snackbar.LENGTH_SHORT).show();
                    amountEdt.setText("");
                    // Reloads from the first page so the new balance and transaction appear; that
                    // reply goes through the WALLET_BALANCE case above.
                    post(API_S.Tags.WALLET_BALANCE, API_S.Endpoints.WALLET_BALANCE, null);
                    break;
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
