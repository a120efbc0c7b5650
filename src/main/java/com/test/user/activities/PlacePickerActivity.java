/*
 * Searches places as the user types and returns the tapped one. showPlaces replaces the
 * predictions field and the adapter's rows together, so a row's position always indexes the
 * prediction it shows. Every text change posts an autocomplete request, and the replies reach
 * onFetchComplete by tag. A tap saves the row's description in ADDRESS_NAME and posts the details
 * request. Its reply becomes the result, and then the screen finishes.
 */
package com.test.user.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.test.user.R;
import com.test.user.models.ModelGooglePlaceIdResponse;
import com.test.user.models.ModelGooglePlacePicker;
import com.test.user.utils.API_S;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Place search for the screens that pick a point (home, tracking, stops; request code 111).
 * The typed text goes to place autocomplete near the LATITUDE/LONGITUDE extras; tapping a place
 * asks for its details and returns ADDRESS_NAME, LATITUDE and LONGITUDE as Strings. Backing out
 * returns no data, which the callers take as nothing picked.
 */
public class PlacePickerActivity extends AppCompatActivity implements ApiManagerNew.APIFETCHER {

    private final String TAG = "PlacePickerActivity";
    private ApiManagerNew apiManagerNew;
    private SessionManager sessionManager;
    private ArrayAdapter<String> adapter;
    /**
     * Must match the adapter row for row. It starts empty, so there are no rows to tap before the
     * first reply.
     */
    private List<ModelGooglePlacePicker.PredictionsBean> predictions = new ArrayList<>();
    /**
     * Set at tap time and read when the details reply arrives, so the returned name is the
     * description of the row tapped last.
     */
    private String ADDRESS_NAME = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);
        apiManagerNew = new ApiManagerNew(this, this);
        sessionManager = new SessionManager(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView placesList = (ListView) findViewById(R.id.places_list);
        placesList.setAdapter(adapter);
        placesList.setOnItemClickListener((parent, view, position, id) -> {
            // The position maps straight into predictions, because showPlaces filled both in the
            // same order.
            ADDRESS_NAME = predictions.get(position).getDescription();
            try {
                // The place id is URL-encoded and appended directly to the endpoint.
                apiManagerNew._post(API_S.Tags.GOOGLE_PLACE_ID_RESPONSE, API_S.Endpoints.GOOGLE_PLACE_ID_RESPONSE
                        + URLEncoder.encode(predictions.get(position).getPlace_id(), "UTF-8"), null, sessionManager);
            } catch (Exception e) {
                ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
            }
        });
        ((EditText) findViewById(R.id.search_place)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed first, so typing only spaces counts as empty and clears the
                // list without a request.
                searchPlaces(s.toString().trim());
            }
        });
    }

    private void searchPlaces(String text) {
        // For example, "  " trims to "", which shows no rows and sends nothing.
        if (text.equals("")) {
            showPlaces(new ArrayList<>());
            return;
        }
        try {
            // Each change sends its own request, and nothing here drops an older reply, so the
            // list shows whichever reply arrives last. The location is built as "lat,lng" from
            // String extras, and a missing extra becomes "null" in the query.
            apiManagerNew._post(API_S.Tags.GOOGLE_PLACE_PICKER, API_S.Endpoints.GOOGLE_PLACE_PICKER + "?input=" + URLEncoder.encode(text, "UTF-8")
                    + "&location=" + getIntent().getStringExtra("LATITUDE") + "," + getIntent().getStringExtra("LONGITUDE"), null, sessionManager);
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }

    private void showPlaces(List<ModelGooglePlacePicker.PredictionsBean> places) {
        // Takes the list itself, so the predictions and the rows stay aligned until the next call.
        predictions = places;
        adapter.clear();
        for (ModelGooglePlacePicker.PredictionsBean place : places) {
            adapter.add(place.getDescription());
        }
    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            switch (APINAME) {
                case API_S.Tags.GOOGLE_PLACE_PICKER:
                    showPlaces(SingletonGson.getInstance().fromJson("" + script, ModelGooglePlacePicker.class).getPredictions());
                    break;
                case API_S.Tags.GOOGLE_PLACE_ID_RESPONSE:
                    // The coordinates are read from result.geometry.location. If any part is
                    // missing, the exception is logged and the screen stays open.
                    ModelGooglePlaceIdResponse.ResultBean.GeometryBean.LocationBean location = SingletonGson.getInstance()
                            .fromJson("" + script, ModelGooglePlaceIdResponse.class).getResult().getGeometry().getLocation();
                    setResult(RESULT_OK, new Intent().putExtra("ADDRESS_NAME", ADDRESS_NAME)
                            .putExtra("LATITUDE", "" + location.getLat()).putExtra("LONGITUDE", "" + location.getLng()));
                    finish();
                    break;
            }
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {
        // No place matches the typed text.
        if (APINAME.equals(API_S.Tags.GOOGLE_PLACE_PICKER)) {
            // Clears the old rows so that a stale list can't be tapped. Empty replies under other
            // tags do nothing and leave the screen open.
            showPlaces(new ArrayList<>());
        }
    }
}
