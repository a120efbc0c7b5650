/*
 * Shows the one-way and round-trip outstation packages decoded from the SCRIPT extra and posts a
 * checkout request when a package is chosen. Setup binds the views, installs the radio listener
 * that switches between the two package lists, reads the pick-up and drop extras, then fills the
 * lists. Tapping a date label opens a date picker and then a time picker; SELECTED_DATE tells the
 * shared callbacks whether to fill the leave strings or the return strings. The package methods
 * build a form map from those strings and the extras and post it under the CHECK_OUT_RIDE_NOW tag.
 * The progress and result callbacks for that tag toggle the progress card and open
 * CheckOutActivity.
 */
package com.test.user.activities.outstationsScreen;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.sam.placer.PlaceHolderView;
import com.test.user.R;
import com.test.user.activities.CheckOutActivity;
import com.test.user.holders.HolderOutStationPackage;
import com.test.user.holders.HolderOutStationRoundPackage;
import com.test.user.models.ModelOutStationDetails;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity lets the user pick an outstation package (one way or round trip) and its dates, then checks out the ride.
 */

public class CheckOutOutStation extends FragmentActivity implements ApiManagerNew.APIFETCHER, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {

    /**
     * Assigned this instance in initialization, so it refers to the most recently created screen
     * of this type.
     */
    public static CheckOutOutStation activity;
    private String TAG = "CheckOutOutStation";

    private SessionManager sessionManager;
    private ApiManagerNew apiManagerNew;
    ProgressDialog progressDialog;
    /**
     * Request code passed with the CheckOutActivity launch in onFetchComplete, identifying that
     * launch in any result delivered back.
     */
    private final int CONFIRM_RIDE_ACTIVITY = 222;

    @Bind(R.id.placeHolderSingle)
    PlaceHolderView placeHolderSingle;

    @Bind(R.id.placeHolderRound)
    PlaceHolderView placeHolderRound;

    @Bind(R.id.pick_up_location_txt)
    TextView pick_up_location_txt;

    @Bind(R.id.destination_txt)
    TextView destination_txt;

    @Bind(R.id.llBack)
    LinearLayout llBack;

    @Bind(R.id.llSelectpackage)
    RelativeLayout llSelectpackage;

    @Bind(R.id.progress_bar)
    CardView progressBar;

    @Bind(R.id.radio_group)
    RadioGroup radio_group;

    @Bind(R.id.radio1)
    RadioButton radio1;

    @Bind(R.id.radio2)
    RadioButton radio2;

    @Bind(R.id.tvSelectedOneWayDate)
    TextView tvSelectedOneWayDate;

    @Bind(R.id.tvSelectedRoundtripDate)
    TextView tvSelectedRoundtripDate;

    @Bind(R.id.llSelectOneWayDate)
    RelativeLayout llSelectOneWayDate;


    @Bind(R.id.llSelectRoundTrip)
    RelativeLayout llSelectRoundTrip;

    @Bind(R.id.root)
    RelativeLayout root;


    /**
     * Reveal origin read from the x and y extras, 0 when absent. It is passed on unchanged to
     * CheckOutActivity.
     */
    int revealX, revealY;
    /**
     * Boxed values that are later turned into text with "" +, so a coordinate left null is posted
     * as the text null.
     */
    Double PICK_LATITUDE, PICK_LONGITUDE, DROP_LATITUDE, DROP_LONGITUDE;
    String PICK_LOCATION, DROP_LOCATION;
    /**
     * Drop-stop array, rebuilt by each package method before posting and set to null once checkout
     * succeeds.
     */
    JSONArray jsonArray;

    /**
     * SCRIPT keeps the raw JSON extra that the package lists are decoded from.
     */
    private String SCRIPT = "", CONFIRM_INTENT_RESULT = "";
    /**
     * 1 while the one-way date is being picked and 2 for the return date. The date and time
     * callbacks treat any value other than 2, including the initial 0, as the leave date.
     */
    int SELECTED_DATE;
    /**
     * Form fields for the checkout post. They are cleared and refilled on every package selection,
     * so keys from an earlier round-trip request, such as return_date, do not carry into a one-way
     * request.
     */
    private HashMap<String, String> data = new HashMap<>();
    private ModelOutStationDetails modelOutStationDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_out_out_station);
        initialization();
    }

    /***
     * Initialize all views of xml and other initializations. */

    private void initialization() {
        // Binding has to come first, because every listener and text call below uses the bound
        // views, and those are null before binding.
        ButterKnife.bind(this);
        activity = this;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        sessionManager = new SessionManager(CheckOutOutStation.this);
        apiManagerNew = new ApiManagerNew(CheckOutOutStation.this, getApplicationContext());

        tvSelectedOneWayDate.setOnClickListener(this);
        tvSelectedRoundtripDate.setOnClickListener(this);
        llBack.setOnClickListener(this);

        // Runs before the extras are read, so the radio listener and the hidden return row are in
        // place even if reading the extras fails.
        checkRoute();

        try {
            // getDouble yields 0.0 for a missing key. A missing extras bundle throws instead and
            // jumps to the catch, leaving these fields null.
            PICK_LATITUDE = getIntent().getExtras().getDouble("PICK_LATITUDE");
            PICK_LONGITUDE = getIntent().getExtras().getDouble("PICK_LONGITUDE");
            DROP_LATITUDE = getIntent().getExtras().getDouble("DROP_LATITUDE");
            DROP_LONGITUDE = getIntent().getExtras().getDouble("DROP_LONGITUDE");
            PICK_LOCATION = getIntent().getExtras().getString("PICK_LOCATION");
            DROP_LOCATION = getIntent().getExtras().getString("DROP_LOCATION");

            revealX = getIntent().getIntExtra("x", 0);
            revealY = getIntent().getIntExtra("y", 0);

            SCRIPT = getIntent().getExtras().getString("SCRIPT");
            // A missing or malformed extra makes this parse or the following setDataToScreen call
            // throw, which ends in the catch below.
            modelOutStationDetails = SingletonGson.getInstance().fromJson("" + SCRIPT, ModelOutStationDetails.class);
            setDataToScreen(modelOutStationDetails);

        } catch (Exception e) {
            // Any failure is only logged. The screen stays open with whatever was set before the
            // failing step, possibly with no packages listed.
            ApporioLog.logE("" + TAG, "Exception caught while getting intent " + e.getMessage());
        }
    }

    /**
     * The round-trip date row starts hidden because the one-way list is the one shown first.
     */
    private void checkRoute() {
        llSelectRoundTrip.setVisibility(View.GONE);
        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            @SuppressLint("ResourceType")
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The branch below reads the checked id again from the group and looks up the
                // button through the activity, not through checkedId.
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                boolean isChecked = rb.isChecked();
                if (isChecked) {
                    if (group.getCheckedRadioButtonId() == -1) {
                        Log.e("Check 1", "check1");
                    } else {
                        int id = group.getCheckedRadioButtonId();

                        RadioButton radioButton = (RadioButton) findViewById(id);


                        // The list is chosen by comparing the button's label with the round-trip
                        // string resource, not by id. A matching label shows the round list and
                        // its return-date row; any other label shows the one-way list and hides
                        // that row. Changing that label text without changing the resource breaks
                        // the match.
                        if (radioButton.getText().equals(getResources().getString(R.string.round_trip_nkeep_car_till_return))) {
                            placeHolderSingle.setVisibility(View.GONE);
                            placeHolderRound.setVisibility(View.VISIBLE);
                            llSelectRoundTrip.setVisibility(View.VISIBLE);
                        } else {
                            placeHolderSingle.setVisibility(View.VISIBLE);
                            placeHolderRound.setVisibility(View.GONE);
                            llSelectRoundTrip.setVisibility(View.GONE);
                        }


                    }
                }
            }
        });
    }


    private void setDataToScreen(ModelOutStationDetails modelOutStationDetails) {
        pick_up_location_txt.setText("" + PICK_LOCATION);
        destination_txt.setText("" + DROP_LOCATION);
        placeHolderSingle.getViewAdapter().notifyDataSetChanged();
        placeHolderRound.getViewAdapter().notifyDataSetChanged();


        // The one-way list is visible by default, which matches checkRoute hiding the return-date
        // row.
        placeHolderSingle.setVisibility(View.VISIBLE);

        // One holder is added per one-way package, in list order. An empty list disables the
        // one-way radio so it cannot be chosen.
        if (modelOutStationDetails.getData().getSingle().size() > 0) {
            for (int i = 0; i < modelOutStationDetails.getData().getSingle().size(); i++) {
                placeHolderSingle.addView(new HolderOutStationPackage(CheckOutOutStation.this, getApplicationContext(), modelOutStationDetails.getData().getSingle().get(i)));
            }
        } else {
            radio1.setEnabled(false);
        }

        // The same applies to round-trip packages: an empty list disables the round-trip radio.
        if (modelOutStationDetails.getData().getRound().size() > 0) {
            for (int i = 0; i < modelOutStationDetails.getData().getRound().size(); i++) {
                placeHolderRound.addView(new HolderOutStationRoundPackage(CheckOutOutStation.this, getApplicationContext(), modelOutStationDetails.getData().getRound().get(i)));
            }
        } else {
            radio2.setEnabled(false);
        }
    }

    /***
     * Handles clicks on views. */

    @Override
    public void onClick(View v) {
        // Only the back row and the two date labels register this listener in initialization, so
        // those three ids are the only cases.
        switch (v.getId()) {

            case R.id.llBack:
                finish();
                break;


            case R.id.tvSelectedOneWayDate:
                // Marks the date and time pickers that follow as filling the leave values.
                SELECTED_DATE = 1;
                Calendar calendar = Calendar.getInstance();
                try {
                    // The ride-later hours from now end on the first day that can be picked:
                    // today, or tomorrow late in the evening.
                    calendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt("" + sessionManager.getAppConfig().getData().getRide_late().getRide_later_hours()));
                } catch (Exception e) {
                    ApporioLog.logE("" + TAG, "Exception caught while reading the ride-later hours " + e.getMessage());
                }
                // The picker opens on the earliest allowed day. If the config could not be read,
                // the calendar is still set to now, so today is both the starting day and the
                // minimum.
                DatePickerDialog dpd = DatePickerDialog.newInstance(CheckOutOutStation.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Dates before that day cannot be picked.
                dpd.setMinDate(calendar);
                dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
                // Cancelling does nothing, so the earlier leave values and the label stay as they
                // were.
                dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                dpd.show(getFragmentManager(), "Date Picker Dialog");
                break;


            case R.id.tvSelectedRoundtripDate:

                // The return picker opens only once a leave time exists. LEAVE_ON_TIME is set only
                // by onTimeSet and is never emptied again, so after one leave pick this check
                // always passes.
                if (LEAVE_ON_TIME.equals("")) {
                    Snackbar.make(root, R.string.select_leave_text, Snackbar.LENGTH_SHORT).show();
                } else {
                    SELECTED_DATE = 2;
                    // Return dates start at tomorrow, counted from now, whatever leave date was
                    // picked.
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.add(Calendar.DAY_OF_MONTH, 1);
                    DatePickerDialog dpd1 = DatePickerDialog.newInstance(CheckOutOutStation.this, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
                    dpd1.setMinDate(calendar1);
                    dpd1.setAccentColor(getResources().getColor(R.color.colorPrimary));
                    dpd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    dpd1.show(getFragmentManager(), "Date Picker Dialog");
                }
                break;
        }
    }


    /**
     * Called upon a set of the date.
     *
     * Parameters
     * view	The view associated with this listener.
     * year	The year that was set.
     * monthOfYear	The month that was set (0-11) for compatibility with Calendar.
     * dayOfMonth	The day of the month that was set. */

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based. Adding one gives the calendar month used in both
        // strings, so month index 2 is written as 3, without zero padding.
        monthOfYear = monthOfYear + 1;

        // The SEND_ values go to the server as year/month/day. The others are label prefixes, day
        // then month, that onTimeSet completes with the time. The date strings are stored here,
        // before a time is picked, so cancelling the time picker pairs the new date values with
        // the old time.
        if (SELECTED_DATE == 2) {
            SEND_RETURN_BY = year + "/" + monthOfYear + "/" + dayOfMonth;
            RETURN_BY = dayOfMonth + " " + monthOfYear + ",";
        } else {
            SEND_LEAVE_ON = year + "/" + monthOfYear + "/" + dayOfMonth;
            LEAVE_ON = dayOfMonth + "/" + monthOfYear + ",";
        }

        Calendar calendar = Calendar.getInstance();
        // The time picker opens at the current hour and minute in 24-hour mode, straight after
        // each date is set, so every date pick leads on to a time pick.
        TimePickerDialog tpd = TimePickerDialog.newInstance(CheckOutOutStation.this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
        );

        // On the day that the configured ride-later hours from now end on, the earliest time is
        // that moment
        Calendar earliest = Calendar.getInstance();
        try {
            // Hours come from the app config. If the config is missing or unparsable, no
            // minimum is set and any time can be chosen. For example, at 14:20 with 2 hours
            // the earliest time is 16:20, and at 23:20 it is 01:20 the next day.
            earliest.add(Calendar.HOUR_OF_DAY, Integer.parseInt("" + sessionManager.getAppConfig().getData().getRide_late().getRide_later_hours()));
            // monthOfYear was already made one-based, so one is added to the calendar's zero-based
            // month before comparing. On any later day no minimum time is set.
            if (earliest.get(Calendar.DAY_OF_MONTH) == dayOfMonth
                    && earliest.get(Calendar.MONTH) + 1 == monthOfYear
                    && earliest.get(Calendar.YEAR) == year) {
                Timepoint timepoint = new Timepoint(earliest.get(Calendar.HOUR_OF_DAY), earliest.get(Calendar.MINUTE), earliest.get(Calendar.SECOND));
                tpd.setMinTime(timepoint);
            }
        } catch (Exception e) {
            ApporioLog.logE("" + TAG, "Exception caught while calling API " + e.getMessage());
        }

        tpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
        tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }

        });
        tpd.show(getFragmentManager(), "Time Picker Dialog");
    }

    /**
     * Called upon a set of the time.
     *
     * Parameters
     * view	The view associated with this listener.
     * hourOfDay	The hour that was set.
     * minute	The minute that was set.
     * second	The second that was set. */

    @SuppressLint("SetTextI18n")
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        String hour;
        String minuteString;

        // Hours and minutes are zero-padded to two digits, so 9 and 5 become 09:05. Seconds are
        // dropped.
        if (hourOfDay < 10) {
            hour = "0" + hourOfDay;
        } else {
            hour = "" + hourOfDay;
        }

        if (minute < 10) {
            minuteString = "0" + minute;
        } else {
            minuteString = "" + minute;
        }

        // SELECTED_DATE, still set from the click that opened the date picker, decides which pair
        // of time strings and which label get the value. A label reads as the day/month prefix
        // from onDateSet followed by the time, such as d/m,09:05.
        if (SELECTED_DATE == 2) {
            SEND_RETURN_BY_TIME = hour + ":" + minuteString;
            RETURN_BY_TIME = hour + ":" + minuteString;
            tvSelectedRoundtripDate.setText(RETURN_BY + RETURN_BY_TIME);

        } else {
            SEND_LEAVE_ON_TIME = hour + ":" + minuteString;
            LEAVE_ON_TIME = hour + ":" + minuteString;
            tvSelectedOneWayDate.setText(LEAVE_ON + LEAVE_ON_TIME);
        }


    }

    /**
     * This method is used to collect all data required to post ride on server.
     * @param position selected package index
     * @param select_package is a flag that is used in holder for checking selected package.
     * @param singleBean is a bean class that contains package details.  */

    public void onHolderSendData(int position, int select_package, ModelOutStationDetails.DataBean.SingleBean singleBean) {

        // Only the leave time is checked. Once it is set, SEND_LEAVE_ON is set too, because the
        // time picker opens only after a date has been set.
        if (LEAVE_ON_TIME.equals("")) {
            Toast.makeText(CheckOutOutStation.this, "Please select leave on date", Toast.LENGTH_SHORT).show();
        } else {

            data.clear();
            data.put("service_type", "" + singleBean.getService_type_id());
            data.put("vehicle_type", "" + singleBean.getVehicle_type_id());
            data.put("area", "" + singleBean.getCountry_area_id());
            data.put("pick_up_locaion", "" + PICK_LOCATION);
            data.put("later_date", "" + SEND_LEAVE_ON);
            data.put("later_time", "" + SEND_LEAVE_ON_TIME);
            data.put("pickup_latitude", "" + PICK_LATITUDE);
            data.put("pickup_longitude", "" + PICK_LONGITUDE);

            try {
                // A fresh array holding the single drop stop is built for each request. Any
                // exception while filling it is ignored.
                jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("stop", "1");
                jsonObject.put("drop_latitude", "" + DROP_LATITUDE);
                jsonObject.put("drop_longitude", "" + DROP_LONGITUDE);
                jsonObject.put("drop_location", DROP_LOCATION);
                jsonObject.put("status", "1");
                jsonArray.put(jsonObject);
            } catch (Exception e) {
            }

            data.put("package_id", singleBean.getPackage_id());

            // The array is sent as its JSON text inside one form field, with its length sent
            // alongside.
            data.put("drop_location", "" + jsonArray);
            data.put("total_drop_location", "" + jsonArray.length());
            data.put("booking_type", "2");

            try {
                // onAPIRunningState, onFetchComplete and onFetchResultZero all match on this same
                // tag. A failure to start the post is only printed.
                apiManagerNew._post("CHECK_OUT_RIDE_NOW", "https://www.backend.example/public/api/user/checkout", data, sessionManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {
        switch (APINAME) {
            case "CHECK_OUT_RIDE_NOW":
                // State 0 shows the progress card and every other state hides it. Other API names
                // are ignored.
                if (state == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onFetchComplete(Object SCRIPT, String APINAME) {
        try {
            switch (APINAME) {
                case "CHECK_OUT_RIDE_NOW":
                    // The progress card is the shared element of the transition into
                    // CheckOutActivity, matched by its transition name.
                    ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(CheckOutOutStation.this, progressBar, progressBar.getTransitionName());

                    // The stored drop array is released after success. Each package method builds
                    // a new one before its next post.
                    jsonArray = null;

                    // The server response is passed as text in SCRIPT, along with NAVIGATION 2 and
                    // the reveal origin from this screen's own extras. Any exception in this block
                    // is swallowed, and then no screen opens.
                    startActivityForResult(new Intent(CheckOutOutStation.this, CheckOutActivity.class)
                            .putExtra("x", revealX)
                            .putExtra("y", revealY)
                            .putExtra("NAVIGATION", "2")
                            .putExtra("SCRIPT", "" + SCRIPT), CONFIRM_RIDE_ACTIVITY, activityOptionsCompat.toBundle());

                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the server's message when checkout returns no result.
     */
    @Override
    public void onFetchResultZero(String SCRIPT, String APINAME) {
        try {
            switch (APINAME) {
                case "CHECK_OUT_RIDE_NOW":
                    // Here SCRIPT is the text that is shown; other API names do nothing.
                    Toast.makeText(CheckOutOutStation.this, SCRIPT, Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * This method is used to collect all data required to post ride on server for round trip.
     *
     * @param position selected package index
     * @param select_package is a flag that is used in holder for checking selected package.
     * @param roundBean is a bean class that contains package details.
     * */

    public void onHolderSendRoundData(int position, int select_package, ModelOutStationDetails.DataBean.RoundBean roundBean) {
        // Only the return time is checked. A return time can exist only after a leave time, since
        // the return picker is gated on LEAVE_ON_TIME, so the leave fields posted below are filled
        // as well.
        if (RETURN_BY_TIME.equals("")) {
            Toast.makeText(CheckOutOutStation.this, "Please select return date", Toast.LENGTH_SHORT).show();
        } else {

            // Clearing removes keys left from an earlier request before the round-trip set is
            // filled in.
            data.clear();

            data.put("service_type", "" + roundBean.getService_type_id());
            data.put("vehicle_type", "" + roundBean.getVehicle_type_id());
            data.put("area", "" + roundBean.getCountry_area_id());
            data.put("pick_up_locaion", "" + PICK_LOCATION);
            data.put("return_date", "" + SEND_RETURN_BY);
            data.put("return_time", "" + SEND_RETURN_BY_TIME);
            data.put("later_date", "" + SEND_LEAVE_ON);
            data.put("later_time", "" + SEND_LEAVE_ON_TIME);
            data.put("pickup_latitude", "" + PICK_LATITUDE);
            data.put("pickup_longitude", "" + PICK_LONGITUDE);

            // Builds the same single drop stop as the one-way request. Any exception while filling
            // it is ignored.
            try {
                jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("stop", "1");
                jsonObject.put("drop_latitude", "" + DROP_LATITUDE);
                jsonObject.put("drop_longitude", "" + DROP_LONGITUDE);
                jsonObject.put("drop_location", DROP_LOCATION);
                jsonObject.put("status", "1");

                jsonArray.put(jsonObject);
            } catch (Exception e) {
            }

            data.put("package_id", null);

            data.put("drop_location", "" + jsonArray);

            data.put("total_drop_location", "" + jsonArray.length());
            data.put("booking_type", "2");

            try {
                // Posted under the same tag as the one-way request, so both share the progress and
                // result handling above.
                apiManagerNew._post("CHECK_OUT_RIDE_NOW", "https://www.backend.example/public/api/user/checkout", data, sessionManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These stay empty until picked. LEAVE_ON and RETURN_BY hold the label prefixes from
     * onDateSet, and the _TIME fields hold the padded time from onTimeSet. The package methods
     * treat an empty time as not yet chosen.
     */
    String LEAVE_ON = "", RETURN_BY = "", LEAVE_ON_TIME = "", RETURN_BY_TIME = "";
    /**
     * Copies sent to the server: dates as year/month/day without padding, times as two-digit hour
     * and minute.
     */
    String SEND_LEAVE_ON = "", SEND_RETURN_BY = "", SEND_LEAVE_ON_TIME = "", SEND_RETURN_BY_TIME = "";
}
