/*
 * Lets the user add intermediate stops to a ride, then returns the full stop list to the caller as
 * JSON. It reads the pickup and drop details from the launching intent and seeds three parallel
 * lists (names, coordinates and stop numbers) with the drop as entry 0. Each place picked through
 * PlacePickerActivity is appended to all three lists and shown as a HolderDropOff row. Cancelling
 * a row removes the matching entries again. Confirming the dialog serializes every entry and
 * finishes with RESULT_OK.
 */
package com.test.user.activities.addStops;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;
import com.sam.placer.PlaceHolderView;
import com.test.user.R;
import com.test.user.activities.PlacePickerActivity;
import com.test.user.holders.HolderDropOff;
import com.test.user.utils.SamLocationRequestService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HolderDropOff calls back into setPostion and setPostionCancel with the index of a row.
 */
public class AddStopsActivity extends AppCompatActivity implements HolderDropOff.callback, View.OnClickListener {

    private final int PLACE_PICKER_ACTIVITY = 111;
    private final int CONFIRM_RIDE_ACTIVITY = 222;
    private SamLocationRequestService samLocationRequestService;
    @Bind(R.id.add_location)
    PlaceHolderView placeHolderView;
    @Bind(R.id.drop_fav_image)
    ImageView drop_fav_image;
    @Bind(R.id.btnDone)
    Button btnDone;
    @Bind(R.id.pick_address_txt)
    TextView pick_address_txt;
    @Bind(R.id.drop_address_txt)
    TextView drop_address_txt;
    @Bind(R.id.bck)
    LinearLayout bck;

    /*****
     * Handling Multiple locations
     **/
    ArrayList<String> address = new ArrayList<String>();
    /**
     * Stop numbers, kept at the same indices as arrayList and latLngs; index 0 is the drop from
     * the intent and has number 1.
     */
    ArrayList<Integer> stops = new ArrayList<Integer>();
    ArrayList<String> arrayList;
    ArrayList<LatLng> latLngs;
    public static int pendingStopCount;

    ArrayList<Boolean> select_add;
    int poistion = 0;
    /**
     * Counts only stops added through the picker, not the drop; the click handler stops opening
     * the picker at 4.
     */
    int addedStopCount = 0;
    /**
     * The last stop number handed out. It is raised before each add and never lowered, so with
     * stops 1,2,3, cancelling 2 and adding again gives 1,3,4.
     */
    int stopsInt = 1;

    Double PICK_LATITUDE;
    Double PICK_LONGITUDE;
    Double DROP_LATITUDE;
    Double DROP_LONGITUDE;
    String PICK_LOCATION;
    String DROP_LOCATION;
    JSONObject jsonObject;
    JSONArray jsArray;

    int position_click = 0;
    LatLng lng = new LatLng(0.0, 0.0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_stops);
        initialization();
    }

    private void initialization() {
        ButterKnife.bind(this);
        samLocationRequestService = new SamLocationRequestService(this, false);
        jsArray = new JSONArray();
        // Must run before getIntentsForLocations, which adds the drop to these lists.
        initializeListsForMultipleLocations();
        getIntentsForLocations();
        drop_fav_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker only while fewer than four picked stops are listed.
                if (addedStopCount == 4) {
                } else {
                    startPlacePickerActivity();
                }

            }
        });
        btnDone.setOnClickListener(this);
        bck.setOnClickListener(this);
    }

    @SuppressLint("SetTextI18n")
    private void getIntentsForLocations() {
        // Double.valueOf throws if any coordinate extra is missing or not a number, so the caller
        // must send all four as strings.
        PICK_LATITUDE = Double.valueOf(getIntent().getStringExtra("PICK_LATITUDE"));
        PICK_LONGITUDE = Double.valueOf(getIntent().getStringExtra("PICK_LONGITUDE"));

        DROP_LATITUDE = Double.valueOf(getIntent().getStringExtra("DROP_LATITUDE"));
        DROP_LONGITUDE = Double.valueOf(getIntent().getStringExtra("DROP_LONGITUDE"));

        PICK_LOCATION = getIntent().getStringExtra("PICK_LOCATION");
        DROP_LOCATION = getIntent().getStringExtra("DROP_LOCATION");

        // A missing location name shows as the text "null" here.
        pick_address_txt.setText("" + PICK_LOCATION);
        drop_address_txt.setText("" + DROP_LOCATION);

        // Puts the drop into slot 0 of all three lists, so those lists always have one more entry
        // than there are picked-stop rows.
        LatLng latLng = new LatLng(DROP_LATITUDE, DROP_LONGITUDE);
        arrayList.add(DROP_LOCATION);
        latLngs.add(latLng);
        stops.add(stopsInt);
    }

    /***
     * Initialize ArrayList for Add location
     */
    private void initializeListsForMultipleLocations() {
        arrayList = new ArrayList<>();
        latLngs = new ArrayList<>();
    }

    /***
     * Adding Multiple Locations Starts
     */

    private void startPlacePickerActivity() {
        // The picker is opened only once the location service reports a position, and it receives
        // that position as string extras.
        samLocationRequestService.executeService(new SamLocationRequestService.SamLocationListener() {
            @Override
            public void onLocationUpdate(Location location) {
                Intent i = new Intent(AddStopsActivity.this, PlacePickerActivity.class).
                        putExtra("LATITUDE", "" + location.getLatitude()).putExtra("LONGITUDE", "" + location.getLongitude());
                startActivityForResult(i, PLACE_PICKER_ACTIVITY);
            }
        });
    }

    /***
     * Add Mutilple location Ends
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // An empty ADDRESS_NAME adds nothing. Any exception, such as a null data intent, is
            // caught, and the stop list is left as the lists stand at that point.
            case PLACE_PICKER_ACTIVITY:
                 try{
                     if (!data.getExtras().getString("ADDRESS_NAME").equals("")) {
                         Log.e("ArrayList", "" + arrayList);
                         // The three lists and the row list grow together. After the first pick,
                         // arrayList is [drop, A], stops is [1, 2] and addedStopCount is 1.
                         arrayList.add("" + data.getExtras().getString("ADDRESS_NAME"));
                         latLngs.add(new LatLng(Double.parseDouble("" + data.getExtras()
                                 .getString("LATITUDE")), Double.parseDouble("" + data.getExtras().getString("LONGITUDE"))));

                         placeHolderView.addView(new HolderDropOff(this, placeHolderView,
                                 "" + data.getExtras().getString("ADDRESS_NAME"), this, this));

                         addedStopCount++;
                         stopsInt++;
                         stops.add(stopsInt);
                     }

                 }catch (Exception e){

                 }
                break;
        }
    }

    @Override
    public void setPostion(int postion) {
        this.poistion = postion;
    }

    @Override
    public void setPostionCancel(int positioncncel) {
        Log.e("ArrayList1", "" + arrayList);
        // Row p maps to list index p + 1 because slot 0 holds the drop, which has no row;
        // cancelling the first row (p = 0) removes index 1. An int argument makes stops.remove
        // remove by index, not by value.
        arrayList.remove(positioncncel + 1);
        latLngs.remove(positioncncel + 1);
        stops.remove(positioncncel + 1);
        addedStopCount--;
        Log.e("ArrayList2", "" + arrayList);
        // Removes the row from the view after the lists, then refreshes the adapter so the
        // remaining rows are redrawn.
        placeHolderView.removeView(positioncncel);
        placeHolderView.getAdapter().notifyDataSetChanged();
        Log.e("@@@@@@@@@@@@@", arrayList.toString());
        Log.e("@@@@@@@@@@@@@", latLngs.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bck:
                // Back, Done and the system back key all lead to the same confirmation with mode
                // 1.
                ShowAlertDialog(1);
                break;
            case R.id.btnDone:
                ShowAlertDialog(1);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        ShowAlertDialog(1);
    }

    /**
     * Only mode 1 gives the Yes button any work; with any other mode both buttons just close the
     * dialog.
     */
    public void ShowAlertDialog(final int mode) {
        AlertDialog.Builder dialog;
        // The material alert theme is used only from API 21, where it exists.
        if (Build.VERSION.SDK_INT >= 21) {
            dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            dialog = new AlertDialog.Builder(this);
        }
        dialog.setMessage("Are you sure you want to make changes")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mode == 1) {
                            // Builds one JSON object per list entry, reading the same index from
                            // all three parallel lists.
                            for (int i = 0; i < arrayList.size(); i++) {
                                try {
                                    jsonObject = new JSONObject();
                                    // LatLng prints as "lat/lng: (12.5,77.6)". Removing the
                                    // brackets and the prefix leaves "12.5,77.6", which splits
                                    // into the strings "12.5" and "77.6".
                                    String latLngText = latLngs.get(i).toString();
                                    latLngText = latLngText.replace(")", "");
                                    latLngText = latLngText.replace("(", "");
                                    latLngText = latLngText.replace("lat/lng:", "").trim();
                                    String coordinates[] = latLngText.split(",");
                                    jsonObject.put("stop", stops.get(i));
                                    jsonObject.put("drop_latitude", coordinates[0]);
                                    jsonObject.put("drop_longitude", coordinates[1]);
                                    jsonObject.put("drop_location", arrayList.get(i));
                                    jsonObject.put("status", "1");
                                    jsArray.put(jsonObject);
                                } catch (Exception e) {
                                    Log.e("Exception", "" + e);
                                }
                            }
                            Log.e("JsonArray", "" + jsArray);
                            Intent intent = new Intent();
                            // The caller receives the array as a string extra named jsonArray,
                            // with the drop first and the picked stops after it in order.
                            intent.putExtra("jsonArray", jsArray.toString());
                            setResult(RESULT_OK, intent);
                            dialog.dismiss();
                            finish();
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            // No keeps the activity open and the lists unchanged.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
}
