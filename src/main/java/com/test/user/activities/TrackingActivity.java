/*
 * Shows one booking in progress to the rider. The screen has a map with a still marker of kind
 * PICK or DROP, the driver's car marker and the route line, plus driver, vehicle and trip-status
 * details and buttons to call, chat, share, raise an SOS, change the destination or cancel.
 * onResume requests the booking details and starts a tracking request repeated every five seconds.
 * Each answer comes back into onFetchComplete under its API name, which hands details to
 * setViewAccordingToRideInfo and tracking to setScreenDataAccordingToStatus; both end in
 * setMapDataAccordingly. The booking id comes from the launching intent's BOOKING_ID extra, while
 * the last details answer, modelRideInfo, is shared state read by the poll and most buttons, so
 * they achieve nothing until it has arrived. onPause stops the poll and the event subscription, a
 * push event fetches the details again, and booking statuses 1005 to 1008 lead off this screen.
 */
package com.test.user.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.test.user.R;
import com.test.user.events.EventNotification;
import com.test.user.models.ModelCancelReason;
import com.test.user.models.ModelRideInfo;
import com.test.user.models.ModelTackRide;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.Constants;
import com.test.user.utils.MapUtils;
import com.test.user.utils.SamLocationRequestService;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the map callback, receiving the map in onMapReady, and as the fetcher that ApiManagerNew
 * reports results to through onAPIRunningState, onFetchComplete and onFetchResultZero.
 */
public class TrackingActivity extends FragmentActivity implements OnMapReadyCallback, ApiManagerNew.APIFETCHER {

    /**
     * Created on the thread that builds the activity, the main thread, so the poll posted to it
     * runs there like the rest of the screen. mRunnable reposts itself here every 5000 ms until
     * removeCallbacks stops it.
     */
    final Handler mHandeler = new Handler();
    /**
     * Rebuilt on every onResume. removeCallbacks in onPause and on Riding Now cancels only the
     * instance stored here, so this field must hold the one last posted.
     */
    Runnable mRunnable;

    private final String TAG = "TrackingActivity";
    /**
     * Request code of the destination picker, matched again in onActivityResult.
     */
    private final int PLACE_PICKER_ACTIVITY = 111;

    private ApiManagerNew apiManagerNew;

    /**
     * Kind of still marker now on the map, empty until the first one is drawn.
     * setMapDataAccordingly redraws the still marker only when the incoming kind differs from this
     * value. A later answer with the same kind but new coordinates therefore leaves the old marker
     * where it is.
     */
    private String MARKER_TYPE = "";
    private Marker STILL_MARKER = null;
    /**
     * Created by the first update that finds it null, and afterwards only moved with
     * MapUtils.animateMarker.
     */
    private Marker MOVABLE_MARKER = null;
    private Polyline polyline = null;
    /**
     * Points decoded from the last non-empty route code. setMapDataAccordingly keeps them when an
     * update brings an empty code, so the camera fit still spans the previous route.
     */
    private List<LatLng> polydata = new ArrayList<>();
    SamLocationRequestService samLocationRequestService;

    /**
     * True while bottomLayout is in place. The slider button flips it together with the layout's
     * position and the arrow icon, so the three always agree.
     */
    private boolean IS_LAYOUT_EXPANDED = true;

    /**
     * Request parameters shared by the details request, the poll, the cancel-reasons request and
     * the cancel request, each of which puts booking_id into it. The address change builds its own
     * map instead, so it cannot disturb this one.
     */
    private HashMap<String, String> data = new HashMap<>();

    @Bind(R.id.destination_btn)
    CardView destinationBtn;
    @Bind(R.id.eta_after_ride_accepts)
    TextView etaAfterRideAccept;
    @Bind(R.id.ETA_card)
    CardView eta_card;
    @Bind(R.id.location_color)
    ImageView locationColor;
    @Bind(R.id.location_name)
    TextView locationName;
    @Bind(R.id.location_edit_icon)
    ImageView locationEditIcon;
    @Bind(R.id.driver_image)
    CircleImageView driverImage;
    @Bind(R.id.driver_name)
    TextView driverName;
    @Bind(R.id.car_model_and_make)
    TextView carModelAndMake;
    @Bind(R.id.ratingBar)
    RatingBar ratingBar;
    @Bind(R.id.rating_text)
    TextView ratingText;
    @Bind(R.id.veicle_nuber_text)
    TextView veicleNuberText;
    @Bind(R.id.payment_method_name)
    TextView paymentMethodName;
    @Bind(R.id.cancel_ride)
    FrameLayout cancelRide;

    @Bind(R.id.slider_image)
    ImageView sliderImage;
    @Bind(R.id.layout_sliing_button)
    CardView layoutSliingButton;
    @Bind(R.id.bottom_layout)
    FrameLayout bottomLayout;

    @Bind(R.id.root)
    FrameLayout root;
    @Bind(R.id.riding_text)
    TextView ridingText;

    @Bind(R.id.call_btn)
    FrameLayout callBtn;

    @Bind(R.id.btn_share)
    FrameLayout btnShare;

    @Bind(R.id.service_and_car_type_text)
    TextView serviceAndCarTypeText;
    @Bind(R.id.sos_btn)
    CardView sosBtn;

    @Bind(R.id.chat_btn)
    FrameLayout chatBtn;

    @Bind(R.id.gps_tracking_btn)
    CardView gps_tracking_btn;


    /**
     * Kept as a field because the reason list's click listener looks up the chosen reason's id in
     * it by the tapped position, after onFetchComplete has returned.
     */
    ModelCancelReason modelCancelReasion;


    /**
     * Null until onMapReady. A details or tracking answer that arrives earlier fails inside
     * setMapDataAccordingly and onFetchComplete logs the exception. onMapReady later draws the
     * stored details instead.
     */
    private GoogleMap googleMap;


    /**
     * Latest booking details, replaced on every RIDE_INFO answer and read by the buttons, the poll
     * and setScreenDataAccordingToStatus.
     */
    private ModelRideInfo modelRideInfo;

    private SessionManager sessionManager;

    /**
     * Screen size in pixels, read once in onCreate. The camera fit asks for a bounds area of width
     * - 50 by height - 700, so a 1080 by 1920 screen gives 1030 by 1220.
     */
    private int height, width;

    private static final int TELEPHONE_PERM = 657;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);
        // Must come after setContentView, because binding looks every annotated view up in the
        // inflated layout and fails if one is missing.
        ButterKnife.bind(TrackingActivity.this);
        sessionManager = new SessionManager(TrackingActivity.this);
        // The activity is passed as the fetcher, so every _post below reports back to
        // onFetchComplete with the API name it was given.
        apiManagerNew = new ApiManagerNew(TrackingActivity.this, TrackingActivity.this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_frag_main);
        // The map arrives later in onMapReady; googleMap stays null until then.
        mapFragment.getMapAsync(this);
        // Used only by the GPS button below.
        samLocationRequestService = new SamLocationRequestService(TrackingActivity.this, false);
        // isRiding is set true once the trip status text is "Riding Now" and false on
        // status 1005; here it only changes the label.
        if (sessionManager.isRiding()) {
            ridingText.setText("Riding Now");
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;


        destinationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current still marker; its result is handled in
                // onActivityResult under PLACE_PICKER_ACTIVITY. Until the ride details have come
                // there is nothing to change.
                if (modelRideInfo == null) {
                    return;
                }
                // Only bookings flagged address_changeable open the picker. The coordinates go as
                // strings, and the "" + prefix used across this class turns a null into the text
                // null rather than throwing.
                if (modelRideInfo.getData().isAddress_changeable()) {
                    Intent intent = new Intent(TrackingActivity.this, PlacePickerActivity.class)
                            .putExtra("LATITUDE", "" + modelRideInfo.getData().getStill_marker().getMarker_lat())
                            .putExtra("LONGITUDE", "" + modelRideInfo.getData().getStill_marker().getMarker_long());
                    startActivityForResult(intent, PLACE_PICKER_ACTIVITY);
                } else {
                    // The raw booking status code is appended to the message.
                    Snackbar.make(root, "You Cannot change address on status:" + modelRideInfo.getData().getBooking_status(), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        layoutSliingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing slides bottomLayout down and shows the up arrow. Expanding restores
                // its original position and shows the down arrow.
                if (IS_LAYOUT_EXPANDED) {
                    IS_LAYOUT_EXPANDED = false;
                    MapUtils.slideiewToBottom(bottomLayout, 300);
                    sliderImage.setImageResource(R.drawable.ic_sort_up);
                } else {
                    IS_LAYOUT_EXPANDED = true;
                    MapUtils.showViewtooriginalPosition(bottomLayout);
                    sliderImage.setImageResource(R.drawable.ic_sort_down_grey);
                }
            }
        });

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // callingTask asks for CALL_PHONE if it is missing; the answer comes back
                    // through onRequestPermissionsResult, which calls it again once granted.
                    callingTask();
                } catch (Exception e) {

                }


            }
        });

        gps_tracking_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a location request and moves the camera to the reported fix at
                // zoom 18.2. Once onMapReady has set a maximum zoom preference of 17, the map
                // holds the camera at 17.
                samLocationRequestService.executeService(new SamLocationRequestService.SamLocationListener() {
                    @Override
                    public void onLocationUpdate(Location location) {
                        try {
                            // If the map is not ready yet, googleMap is null and the exception is
                            // only logged.
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(18.2f).build()));
                        } catch (Exception e) {
                            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                        }
                    }
                });

            }
        });


        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the details arrive, modelRideInfo is null; the exception is swallowed and
                // the tap does nothing.
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "" + modelRideInfo.getData().getShare_able_link());
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                } catch (Exception e) {

                }
            }
        });

        cancelRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only the reasons are requested here. Their answer opens the choice dialog in
                    // onFetchComplete, and picking a reason sends the actual cancel request. The
                    // booking id comes from the intent, so this works before the details have
                    // arrived.
                    data.put("booking_id", "" + getIntent().getExtras().getString("BOOKING_ID"));
                    apiManagerNew._post("CANCEL_REASION", "https://www.rides.example/public/api/user/cancelReasons",
                            data, sessionManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        sosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    String SOS_IDS = "";
                    String SOS_NAMES = "";
                    String SOS_NUMBERS = "";

                    // Builds three parallel strings, each entry followed by "__". Two contacts
                    // with ids 4 and 9 give SOS_ID "4__9__", and names and numbers line up with
                    // them by position. An empty list sends three empty strings.
                    for (int i = 0; i < modelRideInfo.getData().getSos().size(); i++) {


                        SOS_IDS = SOS_IDS + modelRideInfo.getData().getSos().get(i).getId() + "__";
                        SOS_NAMES = SOS_NAMES + modelRideInfo.getData().getSos().get(i).getName() + "__";
                        SOS_NUMBERS = SOS_NUMBERS + modelRideInfo.getData().getSos().get(i).getNumber() + "__";

                    }


                    startActivity(new Intent(TrackingActivity.this, SosActivity.class)
                            .putExtra("SOS_ID", "" + SOS_IDS)
                            .putExtra("SOS_NAMES", "" + SOS_NAMES)
                            .putExtra("SOS_NUMBERS", "" + SOS_NUMBERS)
                            .putExtra("BOOKING_ID", "" + modelRideInfo.getData().getId()));
                } catch (Exception e) {
                    ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                }

            }
        });


        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat needs the ride details' driver and booking.
                if (modelRideInfo == null) {
                    return;
                }
                // The STATUS extra is whatever ridingText shows at the moment of the tap.
                startActivity(new Intent(TrackingActivity.this, ChatActivity.class)
                        .putExtra("DRIVER_IMAGE", "" + modelRideInfo.getData().getDriver().getProfile_image())
                        .putExtra("DRIVER_NAME", "" + modelRideInfo.getData().getDriver().getFullName())
                        .putExtra("STATUS", "" + ridingText.getText().toString())
                        .putExtra("BOOKING_ID", "" + modelRideInfo.getData().getId()));
            }
        });
    }

    /**
     * Sends the BOOKING_ID extra of the launching intent; the answer comes back as RIDE_INFO.
     * Without extras, getExtras() returns null and the request is skipped with only a log line.
     * With extras but no BOOKING_ID, the text null is sent.
     */
    private void callRideInfoAPI() {
        try {
            data.clear();
            data.put("booking_id", "" + getIntent().getExtras().getString("BOOKING_ID"));
            apiManagerNew._post("RIDE_INFO", "https://www.rides.example/public/api/user/booking/details",
                    data, sessionManager);
        } catch (Exception e) {
            ApporioLog.logE(TAG, "" + e.getMessage());
        }
    }

    /**
     * Not cancelable, so back presses and outside taps do not dismiss it. The only way out is OK,
     * which finishes the activity.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TrackingActivity.this);
        builder.setCancelable(false);
        builder.setTitle(R.string.alert);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TrackingActivity.this.finish();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only while the screen is in front: set here and reset in onPause.
        Constants.IS_TRACING_ACTIVITY_OPEN = true;
        // Paired with unregister in onPause, so push events reach onMessageEvent only while the
        // screen is in front. Registering again without that unregister would make EventBus throw.
        EventBus.getDefault().register(this);
        callRideInfoAPI();
        // Runs the first poll at once, before the details answer. On the first resume
        // modelRideInfo is therefore still null and that poll only logs; later polls send the id
        // once the details have arrived.
        startDriverFetchingInterval();
    }

    @Override
    protected void onPause() {
        // Unregistering and removeCallbacks mirror onResume, stopping push handling and the poll
        // before the screen leaves the front.
        EventBus.getDefault().unregister(this);
        Constants.IS_TRACING_ACTIVITY_OPEN = false;
        mHandeler.removeCallbacks(mRunnable);
        super.onPause();
    }

    /**
     * Each run posts a TRACK_RIDE request for the booking id from modelRideInfo and schedules the
     * next run 5000 ms later.
     */
    private void startDriverFetchingInterval() {
        mRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    data.clear();
                    data.put("booking_id", "" + modelRideInfo.getData().getId());
                    apiManagerNew._post("TRACK_RIDE", "https://www.rides.example/public/api/user/booking/tracking",
                            data, sessionManager);
                } catch (Exception e) {
                    ApporioLog.logE(TAG, "" + e.getMessage());
                }
                // Sits outside the try, so a run that fails, for example while modelRideInfo is
                // still null, still schedules the next one. Only removeCallbacks ends the chain.
                mHandeler.postDelayed(mRunnable, 5000);
            }
        };
        // Called from onResume on the main thread, runOnUiThread runs the first request
        // immediately rather than queueing it.
        runOnUiThread(mRunnable);

    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Ride details that came before the map are drawn now; once riding no poll follows to draw
        // them.
        if (modelRideInfo != null) {
            try {
                setMapDataAccordingly(modelRideInfo.getData().getStill_marker().getMarker_type(),
                        modelRideInfo.getData().getStill_marker().getMarker_lat(),
                        modelRideInfo.getData().getStill_marker().getMarker_long(),
                        modelRideInfo.getData().getMovable_marker().getDriver_marker_lat(),
                        modelRideInfo.getData().getMovable_marker().getDriver_marker_long(),
                        modelRideInfo.getData().getMovable_marker().getDriver_marker_bearing(),
                        modelRideInfo.getData().getPolydata().getPolyline(),
                        modelRideInfo.getData().getPolydata().getPolyline_color(),
                        modelRideInfo.getData().getPolydata().getPolyline_width());
            } catch (Exception e) {
                ApporioLog.logE(TAG, "" + e.getMessage());
            }
        }
        // Without fine or coarse location permission, the method returns before enabling the
        // my-location layer, which would otherwise throw a SecurityException. In that case the
        // zoom cap of 17 is not set either.
        if (ActivityCompat.checkSelfPermission(TrackingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(TrackingActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);
        googleMap.setMaxZoomPreference(17);


    }

    @Override
    public void onAPIRunningState(int state, String APINAME) {

    }

    @Override
    public void onFetchComplete(Object script, String APINAME) {
        try {
            // APINAME is the name given to _post. Any exception in a branch, from parsing or a
            // missing field, is caught below and only logged.
            switch (APINAME) {

                case "RIDE_INFO":
                    // Parses the answer with the shared Gson instance, reading the script through
                    // its string form.
                    modelRideInfo = SingletonGson.getInstance().fromJson("" + script, ModelRideInfo.class);
                    setViewAccordingToRideInfo(modelRideInfo);
                    break;

                case "TRACK_RIDE":
                    ModelTackRide modelTackRide = SingletonGson.getInstance()
                            .fromJson("" + script, ModelTackRide.class);
                    // The ETA card appears with the first tracking answer and shows the estimated
                    // distance and time joined by " | ".
                    eta_card.setVisibility(View.VISIBLE);
                    etaAfterRideAccept.setText(modelTackRide.getData().getLocation()
                            .getEstimate_driver_distnace() + " | " + modelTackRide.getData()
                            .getLocation().getEstimate_driver_time());
                    // setScreenDataAccordingToStatus also reads the service type from
                    // modelRideInfo, which the poll needs anyway for the booking id.
                    setScreenDataAccordingToStatus(modelTackRide);
                    break;

                case "CANCEL_REASION":

                    modelCancelReasion = SingletonGson.getInstance()
                            .fromJson("" + script, ModelCancelReason.class);
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(TrackingActivity.this);

                    // The title shows the charges as the server sends them; it is cleared further
                    // down when they are "0".
                    builderSingle.setTitle("Cancel charges   " + modelCancelReasion.getCancel_charges());


                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(TrackingActivity.this, android.R.layout.select_dialog_singlechoice);

                    // Reasons are added in list order, so the position `which` handed to the click
                    // listener indexes the same entry in modelCancelReasion.
                    for (int i = 0; i < modelCancelReasion.getData().size(); i++) {
                        arrayAdapter.add("" + modelCancelReasion.getData().get(i).getReason());
                    }


                    builderSingle.setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // Clears the shared map and sends only the booking and reason ids;
                                // the CANCEL_RIDE answer then finishes the activity.
                                data.clear();
                                data.put("booking_id", "" + modelRideInfo.getData().getId());
                                data.put("cancel_reason_id", "" + modelCancelReasion.getData().get(which).getId());
                                apiManagerNew._post("CANCEL_RIDE", "https://www.rides.example/public/api/user/booking/cancel",
                                        data, sessionManager);
                            } catch (Exception e) {
                                ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());

                            }
                            dialog.dismiss();
                        }
                    });

                    // The check is an exact string match, so only "0" drops the title; a value
                    // such as "0.00" keeps it.
                    if (modelCancelReasion.getCancel_charges().equals("0")) {
                        builderSingle.setTitle("");
                    }

                    builderSingle.show();
                    break;

                case "CANCEL_RIDE":
                    // Any CANCEL_RIDE answer routed here closes the screen; its content is not
                    // read.
                    finish();
                    break;

                case "CHANGE_ADDRESS":

                    break;
            }
        } catch (Exception e) {
            ApporioLog.logE(TAG, "" + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String script, String APINAME) {

    }

    /**
     * Status checks come first: 1006, 1007 and 1008 raise the finishing alert, and 1005 hands over
     * to the fare screen. In every case the rest of the method still fills the views and the map
     * from the same answer.
     */
    private void setViewAccordingToRideInfo(ModelRideInfo modelRideInfo) throws Exception {


        if (modelRideInfo.getData().getBooking_status().equals("1006") || modelRideInfo.getData().getBooking_status().equals("1007") || modelRideInfo.getData().getBooking_status().equals("1008")) {
            showAlertDialog(modelRideInfo.getData().getLocation().getTrip_status_text());
        }


        if (modelRideInfo.getData().getBooking_status().equals("1005")) {
            // Clearing the riding flag before leaving means a later tracking screen starts with
            // its default label.
            sessionManager.setRiding(false);
            startActivity(new Intent(TrackingActivity.this, FareActivity.class).putExtra("BOOKING_ID", "" + modelRideInfo.getData().getId()));
            finish();
        }

        if (modelRideInfo.getData().isSos_visibility()) {
            sosBtn.setVisibility(View.VISIBLE);
        } else {
            sosBtn.setVisibility(View.GONE);
        }

        if (modelRideInfo.getData().isShareable()) {
            btnShare.setVisibility(View.VISIBLE);
        } else {
            btnShare.setVisibility(View.GONE);
        }

        // The server sends the colour without #, so FF8800 becomes #FF8800. A value that
        // parseColor rejects throws and stops the method here, leaving the later views and the map
        // as they were.
        locationColor.setColorFilter(Color.parseColor("#" + modelRideInfo.getData().getLocation().getLocation_color()));


        // For service types 2 and 3, an empty location text hides the destination button and keeps
        // the old label. Any other type always shows the text, even when it is empty.
        if (modelRideInfo.getData().getService_type().getId() == 2 || modelRideInfo.getData().getService_type().getId() == 3) {

            if (modelRideInfo.getData().getLocation().getLocation_text().equals("")) {
                destinationBtn.setVisibility(View.GONE);
            } else {
                locationName.setText("" + modelRideInfo.getData().getLocation().getLocation_text());
            }
        } else {
            locationName.setText("" + modelRideInfo.getData().getLocation().getLocation_text());
        }

        if (modelRideInfo.getData().isCancelable()) {
            cancelRide.setVisibility(View.VISIBLE);
        } else {
            cancelRide.setVisibility(View.GONE);
        }

        if (modelRideInfo.getData().isAddress_changeable()) {
            locationEditIcon.setVisibility(View.VISIBLE);
        } else {
            locationEditIcon.setVisibility(View.GONE);
        }


        // The profile image path is relative and is prefixed with the site's public base address
        // before Glide loads it.
        Glide.with(TrackingActivity.this)
                .load("https://www.rides.example/public/" +
                        modelRideInfo.getData().getDriver().getProfile_image()).into(driverImage);

        driverName.setText("" + modelRideInfo.getData().getDriver().getFullName());
        ridingText.setText("" + modelRideInfo.getData().getLocation().getTrip_status_text());
        serviceAndCarTypeText.setText(modelRideInfo.getData().getService_type().getServiceName()
                + " | " + modelRideInfo.getData().getVehicle_details().getVehicle());
        veicleNuberText.setText("" + modelRideInfo.getData().getVehicle_details().getVehicle_number());
        carModelAndMake.setText("" + modelRideInfo.getData().getVehicle_details().getVehicle_model());
        ratingText.setText("" + modelRideInfo.getData().getDriver().getRating());
        // The rating travels as a string. A value that Float.parseFloat rejects throws here, and
        // the map is not updated for this answer.
        ratingBar.setRating(Float.parseFloat("" + modelRideInfo.getData().getDriver().getRating()));

        // Only the exact text Riding Now stops the poll, hides the ETA card and marks the session
        // as riding.
        if (modelRideInfo.getData().getLocation().getTrip_status_text()
                .equals("Riding Now")) {
            eta_card.setVisibility(View.GONE);
            mHandeler.removeCallbacks(mRunnable);
            // A map not ready yet has nothing to clear.
            if (googleMap != null) {
                googleMap.clear();
            }
            sessionManager.setRiding(true);
        }

        setMapDataAccordingly(modelRideInfo.getData().getStill_marker().getMarker_type(),
                modelRideInfo.getData().getStill_marker().getMarker_lat(),
                modelRideInfo.getData().getStill_marker().getMarker_long(),
                modelRideInfo.getData().getMovable_marker().getDriver_marker_lat(),
                modelRideInfo.getData().getMovable_marker().getDriver_marker_long(),
                modelRideInfo.getData().getMovable_marker().getDriver_marker_bearing(),
                modelRideInfo.getData().getPolydata().getPolyline(),
                modelRideInfo.getData().getPolydata().getPolyline_color(),
                modelRideInfo.getData().getPolydata().getPolyline_width());


    }

    /**
     * Applies a tracking answer. Only the location colour and text, the edit icon, the map and the
     * cancel button change; driver and vehicle details stay as the last details answer set them.
     * For service types 2 and 3 the label is never changed here; the destination button is only
     * hidden when the text is empty.
     */
    private void setScreenDataAccordingToStatus(ModelTackRide modelTackRide) throws Exception {
        locationColor.setColorFilter(Color.parseColor("#" + modelTackRide.getData().getLocation().getLocation_color()));

        if (modelRideInfo.getData().getService_type().getId() == 2 || modelRideInfo.getData().getService_type().getId() == 3) {
            if (modelTackRide.getData().getLocation().getLocation_text().equals("")) {
                destinationBtn.setVisibility(View.GONE);
            }
        } else {
            locationName.setText("" + modelTackRide.getData().getLocation().getLocation_text());
        }


        // Here the edit icon follows the location's own editable flag, whereas the details answer
        // uses the booking's address_changeable flag.
        if (modelTackRide.getData().getLocation().isLocation_editable()) {
            locationEditIcon.setVisibility(View.VISIBLE);
        } else {
            locationEditIcon.setVisibility(View.GONE);
        }

        setMapDataAccordingly(modelTackRide.getData().getStil_marker().getMarker_type(),
                modelTackRide.getData().getStil_marker().getMarker_lat(),
                modelTackRide.getData().getStil_marker().getMarker_long(),
                modelTackRide.getData().getMovable_marker_type().getDriver_marker_lat(),
                modelTackRide.getData().getMovable_marker_type().getDriver_marker_long(),
                modelTackRide.getData().getMovable_marker_type().getDriver_marker_bearing(),
                modelTackRide.getData().getPolydata().getPolyline(),
                modelTackRide.getData().getPolydata().getPolyline_color(),
                modelTackRide.getData().getPolydata().getPolyline_width());

        if (modelTackRide.getData().isCancelable()) {
            cancelRide.setVisibility(View.VISIBLE);
        } else {
            cancelRide.setVisibility(View.GONE);
        }


    }

    /**
     * Draws one update from string values. It replaces the still marker when its kind changes,
     * creates or moves the car marker, swaps the route line when a code is given, and then fits
     * the camera to all of them. Coordinates, bearing and width are parsed here, so a value that
     * is not a number throws before the later steps run.
     */
    private void setMapDataAccordingly(String StillMarkerType,
                                       String stillMarkrlat, String stillMarkerLong,
                                       String movableMakerLat, String movableMarkerLong,
                                       String movableMarkerBearing,
                                       String polylineCode, String polylineColor, String Polylinewidth) throws Exception {

        // A kind other than PICK or DROP removes the old marker without drawing a new one or
        // recording the kind, so the next update compares against the old kind again.
        if (!MARKER_TYPE.equals("" + StillMarkerType)) {
            if (STILL_MARKER != null) {
                STILL_MARKER.remove();
            }

            if (StillMarkerType.equals("PICK")) {
                // The PICK marker keeps the default anchor, while DROP below is centred on its
                // point with anchor 0.5, 0.5.
                MarkerOptions marker_option = new MarkerOptions()
                        .position(new LatLng(Double.parseDouble("" + stillMarkrlat),
                                Double.parseDouble("" + stillMarkerLong))).flat(true).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_icon));

                STILL_MARKER = googleMap.addMarker(marker_option);
                MARKER_TYPE = StillMarkerType;

                if (sessionManager.isRiding()) {
                    googleMap.clear();
                }

            }

            if (StillMarkerType.equals("DROP")) {
                MarkerOptions marker_option = new MarkerOptions()
                        .position(new LatLng(Double.parseDouble("" + stillMarkrlat),
                                Double.parseDouble("" + stillMarkerLong))).anchor(0.5f, 0.5f)
                        .flat(true).icon(BitmapDescriptorFactory.fromResource
                                (R.drawable.ic_home_locaion_marker));

                STILL_MARKER = googleMap.addMarker(marker_option);
                MARKER_TYPE = StillMarkerType;

                if (sessionManager.isRiding()) {
                    googleMap.clear();
                }

            }
        }


        if (MOVABLE_MARKER == null) {
            // The car icon is rotated by the bearing and centred on its position. While riding,
            // nothing is added and the field stays null, so every later update takes this branch
            // again.
            MarkerOptions marker_option = new MarkerOptions()
                    .position(new LatLng(Double.parseDouble("" + movableMakerLat),
                            Double.parseDouble("" + movableMarkerLong)))
                    .anchor(0.5f, 0.5f)
                    .anchor(0.5f, 0.5f)
                    .rotation(Float.parseFloat("" + movableMarkerBearing))
                    .flat(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_car));


            if (sessionManager.isRiding()) {
                googleMap.clear();
            } else {
                MOVABLE_MARKER = googleMap.addMarker(marker_option);

            }
        } else {
            // An existing car marker is handed to MapUtils.animateMarker with the new position and
            // bearing instead of being recreated.
            MapUtils.animateMarker(new LatLng(Double.parseDouble("" + movableMakerLat),
                    Double.parseDouble("" + movableMarkerLong)), googleMap, MOVABLE_MARKER,
                    Float.parseFloat("" + movableMarkerBearing));
        }

        // An empty code leaves the current line and polydata untouched. Otherwise the colour gets
        // a # prefix like the location colour, and the code is decoded with PolyUtil from the
        // encoded polyline format. The old line is removed before the new one is added, so at most
        // one route line is kept.
        if (!polylineCode.equals("")) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.color(Color.parseColor("#" + polylineColor));
            polylineOptions.width(Float.parseFloat("" + Polylinewidth));
            polydata.clear();
            polydata = PolyUtil.decode(polylineCode);
            for (int i = 0; i < polydata.size(); i++) {
                polylineOptions.add(polydata.get(i));
            }
            if (polyline != null) {
                polyline.remove();
                polyline = googleMap.addPolyline(polylineOptions);
            } else {

                polyline = googleMap.addPolyline(polylineOptions);
            }
        }


        try {

            // The bounds span the still marker, every route point and the car, fitted into width -
            // 50 by height - 700 pixels with padding 0. Any failure in this block is ignored and
            // leaves the camera where it is.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(Double.parseDouble("" + stillMarkrlat),
                    Double.parseDouble("" + stillMarkerLong)));

            for (int i = 0; i < polydata.size(); i++) {
                builder.include(polydata.get(i));
            }

            builder.include(new LatLng(Double.parseDouble("" + movableMakerLat),
                    Double.parseDouble("" + movableMarkerLong)));

            LatLngBounds bounds = builder.build();


            Point displaySize = new Point();
            getWindowManager().getDefaultDisplay().getSize(displaySize);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds
                    (bounds, width - 50, height - 700, 0));
        } catch (Exception e) {
        }


    }


    /**
     * Any EventNotification, delivered on the main thread while registered, shows its message and
     * fetches the details again. Depending on the status, that can lead to the fare screen or the
     * closing alert.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventNotification eventNotification) {
        try {

            Snackbar.make(root, "" + eventNotification.NotificationMessage, Snackbar.LENGTH_SHORT).show();
            callRideInfoAPI();
        } catch (Exception e) {

        }

    }

    /**
     * Only the picker result is handled. A picker that returns no intent makes data null and the
     * exception is swallowed; an empty ADDRESS_NAME changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {


            case PLACE_PICKER_ACTIVITY:
                try {
                    if (!data.getExtras().getString("ADDRESS_NAME").equals("")) {
                        Toast.makeText(TrackingActivity.this, "Change Destination to lat:" + data.getExtras().getString("LATITUDE") + " long:" + data.getExtras().getString("LONGITUDE"), Toast.LENGTH_SHORT).show();

                        // For service types 2 and 3, the destination button may have been hidden
                        // by an empty location text, so a picked address shows it again.
                        if (modelRideInfo.getData().getService_type().getId() == 2 || modelRideInfo.getData().getService_type().getId() == 3) {

                            if (!data.getExtras().getString("ADDRESS_NAME").equals("")) {
                                destinationBtn.setVisibility(View.VISIBLE);
                            }
                        }
                        locationName.setText("" + data.getExtras().getString("ADDRESS_NAME"));

                        // A separate map, so this request cannot clear or overwrite the fields
                        // that the poll and the other calls share in data.
                        HashMap<String, String> mdata = new HashMap<>();
                        mdata.put("booking_id", "" + modelRideInfo.getData().getId());
                        mdata.put("location", "" + data.getExtras().getString("ADDRESS_NAME"));
                        mdata.put("latitude", "" + data.getExtras().getString("LATITUDE"));
                        mdata.put("longitude", "" + data.getExtras().getString("LONGITUDE"));
                        apiManagerNew._post("CHANGE_ADDRESS", "https://www.rides.example/public/api/user/booking/change_address", mdata, sessionManager);
                    }


                } catch (Exception e) {

                }
                break;
        }

    }

    /**
     * With CALL_PHONE already held, this dials the driver's number from modelRideInfo at once,
     * using ACTION_CALL rather than opening the dialer.
     */
    @AfterPermissionGranted(TELEPHONE_PERM)
    public void callingTask() throws Exception {
        if (EasyPermissions.hasPermissions(TrackingActivity.this, Manifest.permission.CALL_PHONE)) {
            // Have permission, do the thing!


            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // The tel: URI takes the driver's number exactly as the details answer gives it.
                callIntent.setData(Uri.parse("tel:" + modelRideInfo.getData().getDriver().getPhoneNumber()));
                if (ActivityCompat.checkSelfPermission(TrackingActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivity(callIntent);
            } catch (Exception e) {

            }
        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, getString(R.string.this_app_need_telephony_permission),
                    TELEPHONE_PERM, Manifest.permission.CALL_PHONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // callingTask runs again only once the phone permission it asked for is granted; a
        // denial leaves it to the next tap.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request returns an empty grantResults, which the length check treats as
        // not granted.
        if (requestCode == TELEPHONE_PERM && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                callingTask();
            } catch (Exception e) {

            }
        }
    }
}
