/*
 * Shows price cards for one area: a horizontal row of service names above a pager with one page
 * per vehicle type of the selected service. onCreate reads the area id and sends the RATE_CARD and
 * AREA requests. Results come back through onFetchComplete, keyed by those names, while
 * onAPIRunningState shows and hides the loading dialog. Picking an area reloads the cards, and
 * tapping a service rebuilds the pager; both read the shared AREA_ID, SELECTED_POSITION and
 * modelPriceCard state.
 */
package com.test.user.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.sam.placer.PlaceHolderView;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Position;
import com.sam.placer.annotations.Resolve;
import com.test.user.Fragments.RateCardFragment;
import com.test.user.R;
import com.test.user.models.ModelArea;
import com.test.user.models.ModelPriceCard;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

/**
 * Request results arrive through the APIFETCHER callbacks, which are dispatched by the name passed
 * to _post.
 */
public class PriceCardActivity extends FragmentActivity implements ApiManagerNew.APIFETCHER {
    @Bind(R.id.placeholder)
    PlaceHolderView placeholder;

    @Bind(R.id.pager)
    ViewPager pager;
    ApiManagerNew apiManagerNew;
    @Bind(R.id.back)
    ImageView back;
    SessionManager sessionManager;
    private ProgressDialog progressDialog;

    @Bind(R.id.root)
    LinearLayout root;

    private String TAG = "PriceCardActivity";


    @Bind(R.id.area_text)
    TextView areaText;
    private ModelPriceCard modelPriceCard;
    /**
     * modelArea stays null until the AREA response has been parsed.
     */
    private ModelArea modelArea;

    /**
     * Request body for the rate card call, reused across calls and cleared before each one so it
     * holds only the area key.
     */
    private HashMap<String, String> data = new HashMap<>();

    /**
     * Area whose cards are shown: it starts empty, is set from the SELECTED_AREA_ID extra and is
     * replaced when the user picks an area.
     */
    private String AREA_ID = "";

    @Bind(R.id.area_btn)
    LinearLayout areaBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_card);
        ButterKnife.bind(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("" + getResources().getString(R.string.loading));
        apiManagerNew = new ApiManagerNew(this, this);
        sessionManager = new SessionManager(this);
        // A horizontal layout puts the service names side by side in one scrollable row.
        placeholder.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // If there is no extras bundle this throws; the error is shown and logged, and AREA_ID
        // keeps its empty value for the requests below.
        try {
            Bundle bundle = getIntent().getExtras();
            AREA_ID = bundle.getString("SELECTED_AREA_ID") + "";
        }catch (Exception e){
            Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
            ApporioLog.logE("" + TAG, "Exception caught while calling API " + e.getMessage());
        }
        // Both requests go out on creation, and their results are handled in onFetchComplete under
        // the names RATE_CARD and AREA.
        callRateCardAPI();


        callAreaListAPI();

        // The picker is built from the current modelArea on each tap. Before the AREA response
        // arrives modelArea is null, so the loop throws and the message appears in a snackbar
        // instead of a dialog.
        areaBtn.setOnClickListener(view -> {
            try {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(PriceCardActivity.this);
                builderSingle.setTitle(R.string.select_area);

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(PriceCardActivity.this, android.R.layout.select_dialog_singlechoice);
                for (int i = 0; i < modelArea.getData().size(); i++) {
                    arrayAdapter.add("" + modelArea.getData().get(i).getAreaName());
                }
                builderSingle.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // Rows were added in list order, so the dialog index is also the list
                        // index. The chosen id replaces AREA_ID and the cards are reloaded for
                        // that area.
                        AREA_ID = modelArea.getData().get(which).getId() + "";
                        areaText.setText("" + modelArea.getData().get(which).getAreaName());
                        callRateCardAPI();
                    }
                });
                builderSingle.show();
            }catch (Exception e){
                Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /**
     * Requests every area with no body; the result is handled under the AREA name.
     */
    private void callAreaListAPI() {
        try {
            apiManagerNew._post("AREA", "https://api.taxi.example/public/api/user/areas", null, sessionManager);
        } catch (Exception e) {
            Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
            ApporioLog.logE("" + TAG, "Exception caught while calling API " + e.getMessage());

        }
    }

    private void callRateCardAPI() {
        try {
            // The body is cleared first so it carries only the current area; for example, AREA_ID
            // "3" sends area=3.
            data.clear();
            data.put("area", "" + AREA_ID);
            apiManagerNew._post("RATE_CARD", "https://api.taxi.example/public/api/user/pricecard", data, sessionManager);
            // Removes the previous cards' service row and pages, so the views built from the next
            // RATE_CARD response are not appended after the old ones.
            placeholder.removeAllViews();
            pager.removeAllViews();
        } catch (Exception e) {
            ApporioLog.logE("" + TAG, "Exception caught while calling api " + e.getMessage());
        }
    }

    @Override
    public void onAPIRunningState(int APIWHICH_STATE, String APINAME) {
        // State 0 marks a request start and shows the dialog. Any other value hides it, and
        // isShowing is checked first so a dialog that is already closed is not dismissed again.
        if (APIWHICH_STATE == 0) {
            progressDialog.show();
        } else {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }


    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            switch (APINAME) {
                case "RATE_CARD":

                    // The selection goes back to the first service for the new list. One row
                    // holder is added per service, then the pager is built for service 0.
                    modelPriceCard = SingletonGson.getInstance().fromJson("" + script, ModelPriceCard.class);
                    SELECTED_POSITION = 0;
                    for (int i = 0; i < modelPriceCard.getData().size(); i++) {
                        placeholder.addView(new HolderServices());
                    }
                    setAdapterForPagers();
                    break;
                case "AREA":

                    modelArea = SingletonGson.getInstance().fromJson("" + script, ModelArea.class);
                    for (int i = 0; i < modelArea.getData().size(); i++) {
                        // AREA_ID is text, so it is parsed before being compared with each area's
                        // numeric id. The matching area's name becomes the label; if nothing
                        // matches, the label is left unchanged.
                        if (modelArea.getData().get(i).getId() == Integer.parseInt(AREA_ID + "")) {
                            areaText.setText("" + modelArea.getData().get(i).getAreaName());
                        }
                    }

                    break;

            }
        } catch (Exception e) {
            // Parse or view errors for either response are shown in a snackbar and logged rather
            // than propagated.
            Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
            ApporioLog.logE("" + TAG, "Exception caught while parsing " + e.getMessage());
        }
    }


    @Override
    public void onFetchResultZero(String script, String APINAME) {


        // The returned text is only shown in a snackbar; no model or view is changed.
        Snackbar.make(root, "" + script, Snackbar.LENGTH_SHORT).show();

    }


    /**
     * Index into modelPriceCard.getData() of the highlighted service. It starts at 0, so the first
     * service is shown first, and goes back to 0 with each area's price cards.
     */
    int SELECTED_POSITION = 0;

    /**
     * A fresh adapter is created on each call so the pages follow the current SELECTED_POSITION. A
     * padding of 65 pixels on each side, with clipping turned off, lets the neighbouring pages
     * show at the edges, separated by a 20 pixel margin.
     */
    public void setAdapterForPagers() throws Exception {

        Adapter adapter = new Adapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setClipToPadding(false);
        pager.setPadding(65, 20, 65, 20);
        pager.setPageMargin(20);


    }


    /**
     * Row holder for one service name. The placeholder view injects the row's list index into
     * mPosition and binds the service_name view.
     */
    @Layout(R.layout.holder_services)
    class HolderServices {
        @Position
        int mPosition;

        @com.sam.placer.annotations.View(R.id.service_name)
        TextView serviceName;

        @Resolve
        private void setData() {
            serviceName.setText(" " + modelPriceCard.getData().get(mPosition).getServiceName() + " ");
            if (SELECTED_POSITION == mPosition) {
                serviceName.setTypeface(null, Typeface.BOLD);
                serviceName.setBackgroundResource(R.color.colorPrimary);
            } else {
                serviceName.setTypeface(null, Typeface.NORMAL);
                serviceName.setBackgroundResource(R.color.icons_8_muted_grey);
            }

        }


        /**
         * Tapping a row selects it and refreshes the row view so every holder re-resolves and the
         * highlight moves. It then rebuilds the pager for that service's vehicle types.
         */
        @Click(R.id.rate_card_card)
        private void performClick() {
            SELECTED_POSITION = mPosition;
            placeholder.refresh();
            try {
                setAdapterForPagers();
            } catch (Exception e) {
                Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
            }

        }

    }


    /**
     * Pages over the vehicle types of the selected service. getItem and getCount both read
     * SELECTED_POSITION, so it must index an existing service in modelPriceCard whenever the pager
     * queries them.
     */
    public class Adapter extends FragmentStatePagerAdapter {
        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public RateCardFragment getItem(int position) {
            // Creates a new fragment for the vehicle type at this page position.
            return new RateCardFragment(modelPriceCard.getData().get(SELECTED_POSITION).getVehicle_type().get(position));
        }

        @Override
        public int getCount() {
            return modelPriceCard.getData().get(SELECTED_POSITION).getVehicle_type().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
