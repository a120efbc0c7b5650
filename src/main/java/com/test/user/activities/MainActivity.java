/*
 * Runs the map home screen where a rider picks pickup, drop and stop points by panning the map,
 * picks a service and vehicle, and books now or later. When the camera stops, setLocationAndIcon
 * stores the point for the field chosen by SELECTED_LAYOUT, and a single background thread
 * geocodes it; the text is applied back on the UI thread. Those choices feed a five-second driver
 * poll and a chain of posts through ApiManagerNew: a drop-area check, then checkout or outstation
 * details. Replies come back to onAPIRunningState, onFetchComplete and onFetchResultZero, keyed by
 * request name. Most posts reuse the one data map, which is cleared first. onResume starts the
 * poll and the EventBus subscription, and onPause stops both.
 */
package com.test.user.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.onesignal.OneSignal;
import com.sam.placer.PlaceHolderView;
import com.test.user.R;
import com.test.user.activities.addStops.AddStopsActivity;
import com.test.user.activities.outstationsScreen.CheckOutOutStation;
import com.test.user.customviews.pulse.PulsatorLayout;
import com.test.user.holders.HolderBottomList;
import com.test.user.holders.HolderCars;
import com.test.user.holders.HolderDropOff;
import com.test.user.models.ModelActiveRide;
import com.test.user.models.ModelAddAddress;
import com.test.user.models.ModelAutoCancel;
import com.test.user.models.ModelConfirm;
import com.test.user.models.ModelDrivers;
import com.test.user.models.ModelResultCheck;
import com.test.user.models.ModelReverseGeocode;
import com.test.user.models.ModelRideNotifications;
import com.test.user.models.ModelViewServcesAndCars;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.CarSelectionInterface;
import com.test.user.utils.Config;
import com.test.user.utils.Constants;
import com.test.user.utils.MapUtils;
import com.test.user.utils.SamLocationRequestService;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map, API, car-list, stop-list, date and time picker and click callbacks, so
 * holders, dialogs, the API manager and views all report back into this one instance and share its
 * fields.
 */
public class MainActivity extends FragmentActivity implements OnMapReadyCallback, ApiManagerNew.APIFETCHER, CarSelectionInterface, HolderCars.HolderCarsListeners, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, HolderDropOff.callback, View.OnClickListener {

    /**
     * Animated while the searching overlay is up: showLoadingView starts it and hideLoadigView
     * stops it.
     */
    @Bind(R.id.pulsator)
    PulsatorLayout pulsator;
    @Bind(R.id.radio)
    RadioGroup radio;

    /**
     * Address text of each stop entry while stops are chosen on the map (SELECTED_LAYOUT 3). It
     * starts with one empty entry, and refreshlist appends more, up to three in all (see
     * setLocationAndIcon).
     */
    List<String> arrayList;
    /**
     * Coordinates of four stop slots, all starting as lng, that is (0,0). setLocationAndIcon fills
     * the slot at poistion.
     */
    List<LatLng> latLngs;

    /**
     * Index of the stop slot being edited, shared by arrayList, latLngs, address, stops and
     * select_add. It is set only through setPostion.
     */
    int poistion = 0;
    LatLng lng = new LatLng(0.0, 0.0);
    /**
     * Four slots of geocoded text. Every camera-idle lookup that completes with a known
     * CURRENT_LOCATION writes the slot at poistion, whatever the mode; setAddressTet also writes
     * it in mode 3.
     */
    ArrayList<String> address = new ArrayList<>();
    /**
     * Four slots, each holding as text the running stopsAdded count at the moment a stop was
     * picked for that slot.
     */
    ArrayList<String> stops = new ArrayList<>();
    /**
     * Index of the newest arrayList entry, moved by refreshlist. setLocationAndIcon only grows the
     * list once that entry has been chosen.
     */
    int position_click = 0;

    /**
     * Stop list last returned by the stops editor (request 199). Because it is static, it stays
     * set for later instances of this activity; getJsonObject and onResume read it.
     */
    public static JSONArray stopsJsonArray;

    /**
     * Static handle to the latest instance, set in onCreate. The language picker finishes it along
     * with this one.
     */
    public static Activity activity;
    @Bind(R.id.menu_btn)
    RelativeLayout menuBtn;
    @Bind(R.id.home)
    RadioButton home;
    @Bind(R.id.work)
    RadioButton work;
    @Bind(R.id.others)
    RadioButton others;
    @Bind(R.id.address_name)
    EditText addressName;
    @Bind(R.id.cancel_fav)
    Button cancelFav;
    @Bind(R.id.save)
    Button save;
    @Bind(R.id.fav_address)
    TextView favAddress;
    @Bind(R.id.favourite_layout)
    LinearLayout favouriteLayout;
    @Bind(R.id.drop_address_txt)
    TextView dropAddressTxt;
    @Bind(R.id.drop_fav_image)
    ImageView dropFavImage;
    @Bind(R.id.drop_layout)
    LinearLayout dropLayout;
    @Bind(R.id.pick_address_txt)
    TextView pickAddressTxt;
    @Bind(R.id.pick_fav_image)
    ImageView pickFavImage;
    @Bind(R.id.pick_layout)
    LinearLayout pickLayout;
    @Bind(R.id.pin_color)
    ImageView pinColor;
    @Bind(R.id.alpha_center)
    ImageView alphaCenter;
    @Bind(R.id.dotted_line)
    TextView dottedLine;
    /**
     * Opens the stops editor (request 199), but only once a drop point exists.
     */
    @Bind(R.id.layout_sliing_button)
    CardView layout_sliing_button;

    /**
     * Holds the HolderCars list. An empty child count means the list has not been built yet, and
     * the city-change code uses that to choose between creating and refreshing it.
     */
    @Bind(R.id.placeholder)
    PlaceHolderView placeholder;
    @Bind(R.id.bottom_layout)
    RelativeLayout bottomLayout;

    /**
     * Request codes that onActivityResult switches on. The stops editor uses the literal 199
     * instead.
     */
    private final int PLACE_PICKER_ACTIVITY = 111;
    private final int CONFIRM_RIDE_ACTIVITY = 222;

    @Bind(R.id.cancel)
    CardView cancel;
    @Bind(R.id.package_name_txt)
    TextView packageNameTxt;
    @Bind(R.id.package_selector_layout)
    LinearLayout packageSelectorLayout;
    @Bind(R.id.gps_btn)
    CardView gpsBtn;
    @Bind(R.id.position_progress)
    ProgressBar positionProgress;
    @Bind(R.id.gps_img)
    ImageView gpsImg;
    @Bind(R.id.top_layout)
    LinearLayout topLayout;
    @Bind(R.id.favourite_driver_button)
    LinearLayout favouriteDriverButton;
    @Bind(R.id.progress_bar)
    CardView progressBar;
    @Bind(R.id.loading_layout)
    FrameLayout loadingLayout;
    @Bind(R.id.loading_ride_type_text)
    TextView loadingRideTypeText;
    @Bind(R.id.ride_later)
    TextView rideLater;
    @Bind(R.id.ride_later_clock)
    RelativeLayout rideLaterClock;
    @Bind(R.id.ride_now)
    TextView rideNow;
    @Bind(R.id.ride_now_btn)
    CardView rideNowBtn;
    @Bind(R.id.initial_plusator)
    CircleImageView initialPlusator;
    @Bind(R.id.initial_loading_text)
    TextView initialLoadingText;
    @Bind(R.id.initial_loading_layout)
    FrameLayout initialLoadingLayout;
    @Bind(R.id.login_btn)
    LinearLayout loginBtn;
    @Bind(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @Bind(R.id.payment_menu_btn)
    LinearLayout paymentMenuBtn;
    @Bind(R.id.wallet_btn)
    LinearLayout walletBtn;
    @Bind(R.id.trips_menu_btn)
    LinearLayout tripsMenuBtn;
    @Bind(R.id.refer_menu_btn)
    LinearLayout referMenuBtn;
    @Bind(R.id.rate_card_menu_btn)
    LinearLayout rateCardMenuBtn;
    @Bind(R.id.language_menu_btn)
    LinearLayout languageMenuBtn;
    @Bind(R.id.customer_support)
    LinearLayout customerSupport;
    @Bind(R.id.call_support_menu_btn)
    LinearLayout callSupportMenuBtn;
    @Bind(R.id.about_menu_btn)
    LinearLayout aboutMenuBtn;
    @Bind(R.id.report_issue_menu_btn)
    LinearLayout reportIssueMenuBtn;
    @Bind(R.id.profile_menu_btn)
    LinearLayout profileMenuBtn;
    @Bind(R.id.notification_menu_btn)
    LinearLayout notificationMenuBtn;
    @Bind(R.id.terms_and_condition_menu_btn)
    LinearLayout termsAndConditionMenuBtn;
    @Bind(R.id.settings_menu_btn)
    LinearLayout settingsMenuBtn;

    @Bind(R.id.iv_profile_pic)
    CircleImageView ivProfilePic;
    @Bind(R.id.tv_name)
    TextView tvName;
    @Bind(R.id.tv_phone_number)
    TextView tvPhoneNumber;
    @Bind(R.id.rlSelect1Seat)
    RelativeLayout rlSelect1Seat;
    @Bind(R.id.rlSelect2Seat)
    RelativeLayout rlSelect2Seat;
    @Bind(R.id.llStops)
    LinearLayout llStops;
    @Bind(R.id.tvStops)
    TextView tvStops;
    /**
     * Seat-count sheet. ride_now expands it for service 5, and rlSelect1Seat or rlSelect2Seat
     * collapses it once a count is picked.
     */
    BottomSheetBehavior sheetBehavior;

    /**
     * Static list view for stop entries, looked up in initializeClickListeners. It is cleared and
     * re-notified after each stop is placed.
     */
    public static PlaceHolderView add_location;

    /**
     * Last device fix. Until it is set, camera-idle geocoding changes nothing.
     */
    private LatLng CURRENT_LOCATION;
    /**
     * Pickup and drop points, taken from the camera target in setLocationAndIcon for modes 1 and
     * 2. DROP_LOCATION stays null until a drop point is chosen, and ride later, stops, the
     * drop-area check and service 4 all test for that.
     */
    private LatLng PICK_LOCATION;
    private LatLng DROP_LOCATION;
    /**
     * Point for the favourite being saved. Map moves set it while the favourite panel is open, or
     * the heart buttons copy it from the active field.
     */
    private LatLng FAV_LOCATION;
    /**
     * Locality of the last geocoded point. A change builds or refreshes the car list when in
     * pickup mode.
     */
    private String SELECTED_CITY = "";
    private String SELECTED_CITY_DROP = "";
    /**
     * Selections sent with the driver, drop-area and checkout requests. The area and first service
     * come from onCarLoaded, the vehicle from onCarClick, and onServiceSelected replaces the
     * service.
     */
    private String SELECTED_SERVICE_ID = "";
    private String SELECTED_VEHICLE_ID = "";
    private String PACKAGE_ID = "";
    private String SELECTED_AREA_ID = "";
    /**
     * Ride-later date and time from the pickers, sent as later_date and later_time. They are empty
     * until a later ride is picked and keep their values afterwards, so a later ride-now checkout
     * carries them too.
     */
    private String LATERDATE = "";
    private String LATERTIME = "";

    /**
     * While true, camera moves don't hide the panels, and the chosen point and text go to
     * FAV_LOCATION and favAddress instead of the pickup or drop field.
     */
    private boolean IS_FAV_SHOW = false;
    /**
     * True from showInitialLoadingView until the reveal animation ends. onCarClick uses it to
     * dismiss the overlay.
     */
    private boolean IS_INITIAL_LOADING_SHOW = true;

    private GoogleMap mGoogleMap;
    private ApiManagerNew apiManagerNew;
    private SessionManager sessionManager;
    /**
     * Parameter map shared by most posts. Each request builder clears it before filling it, and
     * callRideNowApi sends it exactly as callCheckOutAPI left it.
     */
    private HashMap<String, String> data = new HashMap<>();
    private final String TAG = "MainActivity";
    private HolderCars holderCars;
    /**
     * Endless pulse on initialPlusator, cancelled when the overlay's reveal animation ends.
     */
    ObjectAnimator objAnim = null;
    private SamLocationRequestService samLocationRequestService;
    /**
     * Service picked in the car list. The package dialog reads its packages, so it must be set
     * before that dialog opens.
     */
    private ModelViewServcesAndCars.DataBean.ServiceTypesBean mSelectedService;
    private ModelConfirm modelConfirm;
    /**
     * The current polling task, kept so removeCallbacks can remove the exact instance that is
     * queued.
     */
    Runnable mRunnable;
    /**
     * Seat count, 1 or 2 from the seat buttons, sent as number_of_rider. It is 0 until one is
     * tapped.
     */
    int noOfRiders;
    /**
     * Stops picked on the map in this instance. Its value at each pick is saved into stops.
     */
    int stopsAdded;
    /**
     * Reset to 0 whenever a drop-area or checkout request changes state.
     */
    int total_drop_points;
    /**
     * Created with the activity on the main thread, so the polling task runs there.
     */
    final Handler mHandeler = new Handler();
    /** Looks up the addresses of map points, in the order the camera stopped at them. */
    private static final ExecutorService GEOCODING = Executors.newSingleThreadExecutor();
    /**
     * Drop points sent as drop_location. ride_now and onTimeSet rebuild it, and a successful
     * checkout reply sets it to null, so each booking starts from a new array.
     */
    JSONArray jsArray;
    /**
     * Which field map moves write: 1 is pickup, 2 is drop and 3 is the stop at poistion. After a
     * stop is set it becomes 5, which matches no branch, so later pans leave every field alone
     * until drop_layout sets mode 2.
     */
    private int SELECTED_LAYOUT = 1;
    Boolean makeJson=true;

    /**
     * One flag per stop slot, five in all, set when that slot's point is chosen.
     */
    ArrayList<Boolean> select_add;
    int setStopsLimit;
    /**
     * Counts stop picks across all instances because it is static; it goes up together with
     * stopsAdded.
     */
    public static int totalStopsAdded = 0;

    @Override
    @SuppressLint("MissingPermission")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binds every @Bind field. All view access below depends on this having run.
        ButterKnife.bind(this);
        activity = this;
        // This activity is both the context and the APIFETCHER, so every reply arrives in this
        // class's callbacks.
        apiManagerNew = new ApiManagerNew(this, this);
        sessionManager = new SessionManager(this);
        // Marks the session as not riding each time the screen is created.
        sessionManager.setRiding(false);
        samLocationRequestService = new SamLocationRequestService(this, false);
        //Sending some data to one signal server to identify the user while sending push notification
        OneSignal.sendTag("user_id", "" + sessionManager.getUserDetails().get("user_id"));
        // The "" + prefix turns a missing value into the text "null", and that text is what gets
        // tagged.
        OneSignal.sendTag("user_name", "" + sessionManager.getUserDetails().get("user_first_name"));
        OneSignal.sendTag("user_email", "" + sessionManager.getUserDetails().get("user_email"));
        OneSignal.sendTag("user_phone_number", "" + sessionManager.getUserDetails().get("user_phone_number"));
        // The map loads asynchronously. onMapReady then installs the camera listeners that drive
        // address lookup.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_frag_main);
        mapFragment.getMapAsync(this);
        // Moves the favourite panel up out of view (offset -800) until showFavouiteLayout(true)
        // brings it back.
        MapUtils.slideToTop(favouriteLayout, -800);
        rideLater.setVisibility(View.GONE);
        View bottomSheet = findViewById(R.id.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Covers the screen with the pulsing overlay until the first car list is built or a car is
        // tapped.
        showInitialLoadingView();
        initializeClickListeners();
        // Sizes the stop lists before any callback can index into them.
        initializeListsForMultipleLocations();

       layout_sliing_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("*AAAAAAAAAAA",""+stopsAdded);
                // The stops editor gets both points as text coordinates plus the two address
                // texts; its reply comes back as request 199.
                if (DROP_LOCATION == null) {
                    Snackbar.make(drawerLayout, "PLease Enter Drop Location", Snackbar.LENGTH_SHORT).show();
                } else {
                    startActivityForResult(new Intent(MainActivity.this, AddStopsActivity.class)
                            .putExtra("PICK_LATITUDE", "" + PICK_LOCATION.latitude).putExtra("PICK_LONGITUDE", "" + PICK_LOCATION.longitude)
                            .putExtra("DROP_LATITUDE", "" + DROP_LOCATION.latitude).putExtra("DROP_LONGITUDE", "" + DROP_LOCATION.longitude)
                            .putExtra("PICK_LOCATION", pickAddressTxt.getText().toString())
                            .putExtra("DROP_LOCATION", dropAddressTxt.getText().toString()), 199);
                }
            }
        });
        // The stops row ("Add stops" / "N stops") opens the same stops editor.
        llStops.setOnClickListener(v -> layout_sliing_button.performClick());
    }

    /**
     * Sizes the parallel stop lists that poistion indexes: one visible address entry, five chosen
     * flags, and four slots each for coordinates, geocoded text and stop counts.
     */
    private void initializeListsForMultipleLocations() {
        arrayList = new ArrayList<>();
        latLngs = new ArrayList<>();
        arrayList.add("");
        select_add=new ArrayList<>();
        for (int l=0;l<5;l++)
        {
            select_add.add(false);
        }
        for (int i = 0; i < 4; i++) {
            latLngs.add(lng);
            address.add("");
            stops.add("");
        }
    }

    /**
     * Routes nearly every control to onClick, which switches on the view id. The radio group
     * forwards each check change as onClick(group), which reaches the R.id.radio case.
     */
    private void initializeClickListeners() {
        add_location = (PlaceHolderView) findViewById(R.id.add_location);
        favouriteDriverButton.setOnClickListener(this);
        menuBtn.setOnClickListener(this);
        pickLayout.setOnClickListener(this);
        dropLayout.setOnClickListener(this);
        pickFavImage.setOnClickListener(this);
        dropFavImage.setOnClickListener(this);
        tripsMenuBtn.setOnClickListener(this);
        cancelFav.setOnClickListener(this);
        radio.setOnCheckedChangeListener((group, checkedId) -> onClick(group));
        save.setOnClickListener(this);
        rateCardMenuBtn.setOnClickListener(this);
        rideNow.setOnClickListener(this);
        rideNowBtn.setOnClickListener(this);
        rideLater.setOnClickListener(this);
        rideLaterClock.setOnClickListener(this);
        notificationMenuBtn.setOnClickListener(this);
        profileMenuBtn.setOnClickListener(this);
        walletBtn.setOnClickListener(this);
        paymentMenuBtn.setOnClickListener(this);
        settingsMenuBtn.setOnClickListener(this);
        cancel.setOnClickListener(this);
        referMenuBtn.setOnClickListener(this);
        packageSelectorLayout.setOnClickListener(this);
        gpsBtn.setOnClickListener(this);
        // A null listener still marks the overlay clickable, so taps on it stop there instead of
        // reaching the controls underneath.
        loadingLayout.setOnClickListener(null);
        loginBtn.setOnClickListener(this);
        languageMenuBtn.setOnClickListener(this);
        reportIssueMenuBtn.setOnClickListener(this);
        customerSupport.setOnClickListener(this);
        termsAndConditionMenuBtn.setOnClickListener(this);
        aboutMenuBtn.setOnClickListener(this);
        rlSelect1Seat.setOnClickListener(this);
        rlSelect2Seat.setOnClickListener(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map for every later camera call. Nothing map-related works before this runs.
        mGoogleMap = googleMap;
        // Each fix records CURRENT_LOCATION and centres the camera on it. That fires the idle
        // listener, which fills the active field.
        samLocationRequestService.executeService(new SamLocationRequestService.SamLocationListener() {
            @Override
            public void onLocationUpdate(Location location) {
                CURRENT_LOCATION = new LatLng(location.getLatitude(), location.getLongitude());
                OneSignal.sendTag("user_location", "" + location.getLatitude() + "," + location.getLongitude());
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(Config.MapDefaultZoom).build()));


            }
        });

        // A pan slides the panels away and shrinks the button, unless the favourite panel is open.
        // onCameraIdle slides them back through setLocationAndIcon.
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {

                if (!IS_FAV_SHOW) {
                    MapUtils.slideiewToBottom(bottomLayout);
                    MapUtils.slideToTop(topLayout, -120);
                    rideNowBtn.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.shrink));

                }

            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Stores the point right away; only the address text waits for the geocoder.
                setLocationAndIcon(mGoogleMap.getCameraPosition().target);
                final LatLng target = mGoogleMap.getCameraPosition().target;
                // The address goes where the screen was choosing when the camera stopped.
                final boolean isFavShow = IS_FAV_SHOW;
                final int selectedLayout = SELECTED_LAYOUT;
                GEOCODING.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The geocoder may look the point up over the network, so it runs here, off
                        // the UI thread, one point after another; what it finds is applied on the
                        // UI thread.
                        List<Address> found = null;
                        try {
                            // With no fix yet, or no geocoder on the device, found stays null.
                            if (CURRENT_LOCATION != null && Geocoder.isPresent()) {
                                found = new Geocoder(MainActivity.this).getFromLocation(target.latitude, target.longitude, 1);
                            }
                        } catch (Exception e) {
                            ApporioLog.logE(TAG, "Exception caught while geocoding " + e.getMessage());
                        }
                        final List<Address> list = found;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // The fix check repeats here. Without a fix, neither the text
                                    // fields nor the address slot change.
                                    if (CURRENT_LOCATION != null) {
                                        data.clear();
                                        data.put("latitude", "" + mGoogleMap.getCameraPosition().target.latitude);
                                        data.put("longitude", "" + mGoogleMap.getCameraPosition().target.longitude);

                                        // Stays empty when no geocoder is present, so the address
                                        // slot is then set to "".
                                        String addr = "";
                                        if(Geocoder.isPresent()){
                                            Log.d("TTTT"," Entered gc");
                                            // An empty geocoder result makes get(0) throw, as does a failed lookup
                                            // (list null). The catch below logs it, and neither the text fields
                                            // nor the address slot change.
                                            Address address = list.get(0);
                                            StringBuffer addressLines = new StringBuffer();
                                            // Address lines that don't exist come back null and are concatenated
                                            // as the text "null". For the address fields, split("null")[0] keeps
                                            // only the part before the first one, e.g. "12 Main St" + null + null
                                            // gives "12 Main Stnullnull" and shows "12 Main St".
                                            addressLines.append(address.getAddressLine(0) + address.getAddressLine(1) + address.getAddressLine(2));
                                            String strAddress = addressLines.toString();
                                            // Branches on the mode and panel state captured when
                                            // the camera stopped, not the current ones. A lookup
                                            // that finishes after the user has switched fields
                                            // still lands in the field it was started for.
                                            if (isFavShow) {
                                                favAddress.setText("" + strAddress.split("null")[0]);
                                            } else if (selectedLayout == 1) {
                                                pickAddressTxt.setText("" + strAddress.split("null")[0]);
                                                Log.d("TTTT"," pickadresstext set to " + strAddress.split("null")[0]);

                                            } else if (selectedLayout == 2) {
                                                dropAddressTxt.setText("" + strAddress.split("null")[0]);
                                            } else if(selectedLayout == 3) {
                                                // Unlike the three fields above, stop text is stored
                                                // whole, without the split.
                                                arrayList.set(poistion, "" + strAddress);
                                            }
                                            addr = strAddress;

                                            // City handling compares against the live
                                            // SELECTED_CITY. Because that starts as "", the first
                                            // non-empty locality always counts as a change.
                                            if (!address.getLocality().equals("CITY_NOT_FOUND")) {
                                                Log.d("TTTT"," address.getLocality != CityNotFound as : address.getLocality = " + address.getLocality());
                                                if (!SELECTED_CITY.equals("" + address.getLocality()) ) {
                                                    Log.d("TTTT","selected city is not equal to address.getLocality as selceted city is " + SELECTED_CITY);
                                                    SELECTED_CITY = address.getLocality();
                                                    Log.d("TTTT"," SelectedLayout is "+selectedLayout);
                                                    // The drop city is recorded only in drop mode; the
                                                    // outstation details request sends it.
                                                    if (selectedLayout == 2) {
                                                        SELECTED_CITY_DROP = address.getLocality();
                                                    }

                                                    // Only a pickup-mode change touches the car list.
                                                    // The first one builds HolderCars and drops the
                                                    // overlay, and later ones refresh the list. For
                                                    // example, panning the pickup from one locality into
                                                    // another refreshes the list, while panning within
                                                    // one locality leaves it alone.
                                                    if (selectedLayout == 1) {
                                                        if (placeholder.getChildCount() > 0) {
                                                            placeholder.refresh();
                                                        } else {
                                                            Log.d("TTTT"," hiding the initial loding view");
                                                            holderCars  = new HolderCars(MainActivity.this, getSupportFragmentManager(), mGoogleMap, sessionManager, MainActivity.this, MainActivity.this);
                                                            placeholder.addView(
                                                                    holderCars
                                                            );
                                                            hideInitialLoadingView();
                                                        }
                                                    }
                                                }
                                            }

                                        }
                                        address.set(poistion, addr);
                                    }
                                } catch (Exception e) {
                                    ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                                }
                            }
                        });
                    }
                });

            }
        });

    }

    /**
     * Runs on every onResume. It refreshes the drawer's profile image, phone and name, asks the
     * server for an active ride, and recolours the fields for the current mode.
     */
    private void setUpView() {
        // The image loads only when the stored value isn't the text "null".
        if(!sessionManager.getUserDetails().get("user_image").equals("null")) {
            Glide.with(this).load("https://www.service.example/public/" + sessionManager.getUserDetails().get("user_image")).into(ivProfilePic);
        }
        tvPhoneNumber.setText("" + sessionManager.getUserDetails().get("user_phone_number"));
        tvName.setText("" + sessionManager.getUserDetails().get("user_first_name"));
        try {
            // The reply is handled in the ACTIVE_RIDE case of onFetchComplete, which may bring
            // back the searching overlay for a pending booking.
            apiManagerNew._post("ACTIVE_RIDE", "https://www.service.example/public/api/user/booking/active", null, sessionManager);
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }

        setPickerView();

    }


    /**
     * Highlights the active field with dark #333333 text, and gives the other field light #bbbbbb
     * text. The pin is green for pickup and red for drop, and a heart shows only beside the active
     * field. Modes other than 1 and 2 leave the views as they are.
     */
    private void setPickerView() {
        if (SELECTED_LAYOUT == 1) {
            pickAddressTxt.setTextColor(Color.parseColor("#333333"));
            dropAddressTxt.setTextColor(Color.parseColor("#bbbbbb"));
            dottedLine.setTextColor(Color.parseColor("#333333"));
            pinColor.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.icons_8_muted_green_1));
            pickFavImage.setVisibility(View.VISIBLE);
            dropFavImage.setVisibility(View.GONE);
        } else if (SELECTED_LAYOUT == 2) {
            pickAddressTxt.setTextColor(Color.parseColor("#bbbbbb"));
            dropAddressTxt.setTextColor(Color.parseColor("#333333"));
            dottedLine.setTextColor(Color.parseColor("#333333"));
            pinColor.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.icons_8_muted_red));
            pickFavImage.setVisibility(View.GONE);
            dropFavImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once right away and then reposts itself every 5000 ms until removed. A running loop is
     * removed first, so one loop polls however often this is called.
     */
    private void startDriverFetchingInterval() {
         mHandeler.removeCallbacks(mRunnable);
         mRunnable = new Runnable() {
            @Override
            public void run() {
                // Polls only when each of the four selection strings passes its != test against
                // the literal "" and neither camera coordinate is exactly 0.0. Any other tick just
                // logs and waits for the next one.
                if (SELECTED_AREA_ID != "" && SELECTED_CITY != "" && SELECTED_SERVICE_ID != "" && SELECTED_VEHICLE_ID != "" && mGoogleMap.getCameraPosition().target.latitude != 0.0 && mGoogleMap.getCameraPosition().target.longitude != 0.0) {
                    callDriversAPI();
                } else {
                    ApporioLog.logE(TAG, "Unable to fetch drivers in a runnable thread as requirments are not yet set up properly");
                }

                // repeat every 5 seconds
                mHandeler.postDelayed(mRunnable, 1000 * 5);
            }
        };
        // Called on the main thread, this runs the first poll at once; the task then queues its
        // own repeats.
        this.runOnUiThread(mRunnable);
    }

    /**
     * Shows the full-screen overlay and pulses initialPlusator from its current scale to 5.2 and
     * back every 700 ms, without end.
     */
    protected void showInitialLoadingView( ) {
        IS_INITIAL_LOADING_SHOW = true;
        initialLoadingLayout.setVisibility(View.VISIBLE);
        objAnim = ObjectAnimator.ofPropertyValuesHolder(initialPlusator,
                PropertyValuesHolder.ofFloat("scaleX", 5.2f),
                PropertyValuesHolder.ofFloat("scaleY", 5.2f));
        objAnim.setDuration(700);
        objAnim.setRepeatCount(ObjectAnimator.INFINITE);
        objAnim.setRepeatMode(ObjectAnimator.REVERSE);
        objAnim.start();
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            initialLoadingLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @TargetApi(21)
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                }
            });


        }
    }

    /**
     * Shrinks the overlay to nothing with a circular reveal from its centre, starting at half its
     * width. Below API 21 it does nothing, so the overlay, the pulse and IS_INITIAL_LOADING_SHOW
     * all stay as they are.
     */
    protected void hideInitialLoadingView( ) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {

            // get the center for the clipping circle
            int cx = (initialLoadingLayout.getMeasuredWidth()) / 2;
            int cy = (initialLoadingLayout.getMeasuredHeight()) / 2;

            // get the initial radius for the clipping circle
            int initialRadius = initialLoadingLayout.getWidth() / 2;

            // create the animation (the final radius is zero)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(initialLoadingLayout, cx, cy, initialRadius, 0);

            // make the view invisible when the animation is done
            anim.addListener(new AnimatorListenerAdapter() {
                // Cleanup waits for the animation to end, so IS_INITIAL_LOADING_SHOW stays true
                // while it plays.
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    initialLoadingLayout.setVisibility(View.GONE);
                    objAnim.cancel();
                    IS_INITIAL_LOADING_SHOW = false;
                }
            });
            anim.start();

        }
    }

    /**
     * Shows the searching overlay for a booking and stops driver polling until hideLoadigView
     * restarts it. The ride id is written as "RIDE ID: #" + id, and the cancel button reads it
     * back by removing that prefix. For example, "RIDE ID: #57" gives booking id "57", so the two
     * strings must match.
     */
    private void showLoadingView(String RideID) {
        pulsator.start();
        mHandeler.removeCallbacks(mRunnable);
        dottedLine.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingRideTypeText.setText("RIDE ID: #" + RideID);
        MapUtils.slideiewToBottom(bottomLayout);
        rideNowBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shrink));

        MapUtils.slideToTop(topLayout, -500);
    }

    /**
     * Undoes showLoadingView and restarts the driver poll. onMessageEvent calls it for every
     * event, and so do the AUTO_CANCEL reply and the active-ride statuses that offer tracking.
     */
    private void hideLoadigView( ) {
        pulsator.stop();
        startDriverFetchingInterval();
        dottedLine.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        MapUtils.showViewtooriginalPosition(bottomLayout);
        MapUtils.showViewtooriginalPosition(topLayout);
        rideNowBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.unshrink));
        pinColor.setVisibility(View.VISIBLE);
        dottedLine.setVisibility(View.VISIBLE);
    }

    /**
     * Opens or closes the favourite panel. While it is open, IS_FAV_SHOW sends map moves to
     * FAV_LOCATION and favAddress; closing also hides the keyboard. Both directions clear the name
     * field, so each favourite starts blank.
     */
    private void showFavouiteLayout(boolean value) {
        if (value) {
            IS_FAV_SHOW = true;
            MapUtils.slideiewToBottom(bottomLayout);
            MapUtils.showViewtooriginalPosition(favouriteLayout);
            rideNowBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shrink));
        } else {
            IS_FAV_SHOW = false;
            MapUtils.slideToTop(favouriteLayout, -800);
            MapUtils.showViewtooriginalPosition(bottomLayout);
            rideNowBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.unshrink));
            MapUtils.hideKeyboard(this);
        }
        addressName.setText("");
    }

    /**
     * Opens the place search centred on the current camera target, with the coordinates passed as
     * text. The choice returns through PLACE_PICKER_ACTIVITY.
     */
    private void startPlacePickerActivity() {
        Intent intent = new Intent(this, PlacePickerActivity.class).putExtra("LATITUDE", "" + mGoogleMap.getCameraPosition().target.latitude).putExtra("LONGITUDE", "" + mGoogleMap.getCameraPosition().target.longitude);
        startActivityForResult(intent, PLACE_PICKER_ACTIVITY);
    }

    /**
     * Puts a chosen address into the field for the current mode, or into favAddress while the
     * favourite panel is open. In mode 3 it fills both the visible entry and the address slot at
     * poistion; in mode 5 nothing changes.
     */
    private void setAddressTet(String Address) {
        Log.e("**SELECTED_LAYOUT",""+SELECTED_LAYOUT);
        if (!IS_FAV_SHOW) {
            if (SELECTED_LAYOUT == 1) {
                pickAddressTxt.setText("" + Address);
            } else if (SELECTED_LAYOUT == 2) {
                dropAddressTxt.setText("" + Address);
            }else if (SELECTED_LAYOUT == 3){
                arrayList.set(poistion, "" + Address);
                address.set(poistion, "" + Address);
            }
        } else {
            favAddress.setText("" + Address);
        }
    }

    /**
     * Stores a chosen point for the current mode and brings the panels back. The pickup or drop
     * heart returns to its outline icon because the point has just changed. It is called from the
     * camera-idle listener and from the place search result.
     */
    private void setLocationAndIcon(LatLng latLng) {
        if (!IS_FAV_SHOW) {
            MapUtils.showViewtooriginalPosition(bottomLayout);
            MapUtils.showViewtooriginalPosition(topLayout);
            rideNowBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.unshrink));
            if (SELECTED_LAYOUT == 1) {
                PICK_LOCATION = latLng;
                pickFavImage.setImageResource(R.drawable.ic_favorite_border_grey_24dp);
            } else if (SELECTED_LAYOUT == 2) {
                DROP_LOCATION = latLng;
                dropFavImage.setImageResource(R.drawable.ic_favorite_border_grey_24dp);
            }
            else if (SELECTED_LAYOUT == 3) {
                // Mode 3 records the stop and marks its slot as chosen. The list grows while it
                // has at most two entries and its newest entry is chosen. Starting from [""],
                // picking slot 0 makes two entries and then picking slot 1 makes three; after that
                // it stops growing.
                latLngs.set(poistion, latLng);
                Log.e("****SIZE_OF_ARRAYLIST",""+arrayList.size());
                Log.e("****SELECTADD",""+select_add);
                Log.e("****POSITION_CLICK",""+position_click);

                select_add.set(poistion,true);
                if(arrayList.size()<=2 &&  select_add.get(position_click))
                {
                    refreshlist();
                }
                add_location.removeAllViews();
                add_location.getAdapter().notifyDataSetChanged();

                Log.d("****LatLongs",""+latLngs);
                // Leaving mode 3 here keeps later pans from overwriting the stop just placed.
                SELECTED_LAYOUT = 5;
            }
        } else {
            FAV_LOCATION = latLng;
        }
    }

    /**
     * Appends an empty entry for the next stop and points position_click at it. For example, a
     * list of two becomes three with position_click 2.
     */
    private void refreshlist() {
        add_location.removeAllViews();
        arrayList.add("");
        position_click = arrayList.size() - 1;
        Log.d("**gssgdd",""+arrayList.size());
    }

    /**
     * Maps the radio choice to a category code: home is "1", work is "2", and anything else,
     * including no choice, is "3".
     */
    private String getSelectedAddressType() {
        return radio.getCheckedRadioButtonId() == home.getId() ? "1" : radio.getCheckedRadioButtonId() == work.getId() ? "2" : "3";
    }

    /**
     * Lists the packages of mSelectedService; picking one updates the holderCars pager and the
     * package label. Both mSelectedService and holderCars must be set before this opens.
     */
    private void showPackageSelectorDialog() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("" + getResources().getString(R.string.select_package));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        for (int i = 0; i < mSelectedService.getPackageX().size(); i++) {
            arrayAdapter.add("" + mSelectedService.getPackageX().get(i).getName());
        }
        builderSingle.setNegativeButton("" + getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                holderCars.changeDatainPackagePager(mSelectedService.getPackageX().get(which), which);
                packageNameTxt.setText("" + mSelectedService.getPackageX().get(which).getName());
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    /**
     * Asks for drivers within a fixed distance of "5" around the pickup, for the chosen area,
     * service and vehicle. If PICK_LOCATION is still null, reading it throws, the catch only logs,
     * and no request goes out. Replies go to the DRIVERS case of onFetchComplete or of
     * onFetchResultZero.
     */
    private void callDriversAPI() {
        try {
            data.clear();
            data.put("area", "" + SELECTED_AREA_ID);
            data.put("service_type", "" + SELECTED_SERVICE_ID);
            data.put("vehicle_type", "" + SELECTED_VEHICLE_ID);
            data.put("distance", "5");
            data.put("latitude", "" + PICK_LOCATION.latitude);
            data.put("longitude", "" + PICK_LOCATION.longitude);
            apiManagerNew._post("DRIVERS", "https://www.service.example/public/api/user/driver", data, sessionManager);
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }

    }

    /**
     * Builds the checkout request in data, then branches on the service id; since the id holds one
     * value, only one of the separate ifs can match. booking_type is "1" from the ride-now paths
     * and "2" from onTimeSet. Services 1, 2, 3 and 5 post through callRideNowApi, service 4 needs
     * a drop point and posts outstation details instead, and any other id posts nothing.
     */
    private void callCheckOutAPI(String type, String tag) throws Exception {
        data.clear();
        data.put("service_type", "" + SELECTED_SERVICE_ID);
        data.put("vehicle_type", "" + SELECTED_VEHICLE_ID);
        data.put("area", "" + SELECTED_AREA_ID);
        data.put("pick_up_locaion", "" + pickAddressTxt.getText().toString());
        data.put("later_date", "" + LATERDATE);
        data.put("later_time", "" + LATERTIME);
        data.put("number_of_rider", String.valueOf(noOfRiders));

        // A missing pickup is sent as empty coordinates rather than stopping the request.
        if (PICK_LOCATION == null) {
            data.put("pickup_latitude", "");
            data.put("pickup_longitude", "");
        } else {
            data.put("pickup_latitude", "" + PICK_LOCATION.latitude);
            data.put("pickup_longitude", "" + PICK_LOCATION.longitude);
        }
        // Service 1 may go without a drop point, in which case it sends an empty drop value and a
        // count of "0". Otherwise jsArray goes as JSON text with its length; for example, two
        // stops give total_drop_location "2".
        if (SELECTED_SERVICE_ID.equals("1")) {
            data.put("package_id", "");
            if (DROP_LOCATION == null) {
                data.put("drop_location", "");
                data.put("total_drop_location", "0");
                data.put("booking_type", "" + type);
                callRideNowApi();
            } else {
                data.put("drop_location", "" + jsArray);
                data.put("total_drop_location", "" + jsArray.length());
                data.put("booking_type", "" + type);
                callRideNowApi();
            }
        }
        // Service 5 always sends jsArray. ride_now only gets here for it after a drop point and a
        // seat count have been chosen and the drop area has passed.
        if (SELECTED_SERVICE_ID.equals("5")) {
            data.put("package_id", "");
            data.put("drop_location", "" + jsArray);
            data.put("total_drop_location", "" + jsArray.length());
            data.put("booking_type", "" + type);
            callRideNowApi();
        }
        // Services 2 and 3 send the package chosen in HolderCars and no drop points.
        if (SELECTED_SERVICE_ID.equals("2")) {
            data.put("package_id", "" + HolderCars.SELECTED_RENTAL_PACKAGE);
            data.put("drop_location", "");
            data.put("total_drop_location", "0");
            data.put("booking_type", "" + type);
            callRideNowApi();
        }
        if (SELECTED_SERVICE_ID.equals("3")) {
            data.put("package_id", "" + HolderCars.SELECTED_TRANSFER_PACKAGE);
            data.put("drop_location", "");
            data.put("total_drop_location", "0");
            data.put("booking_type", "" + type);
            callRideNowApi();
        }
        // Without a drop point, service 4 stops here with a prompt.
        if (SELECTED_SERVICE_ID.equals("4")) {
            if (DROP_LOCATION == null) {
                Snackbar.make(drawerLayout, "" + getResources().getString(R.string.please_enter_drop_location), Snackbar.LENGTH_SHORT).show();
            } else {
                callOutStationsDetailsApi();
            }

        }

    }


    /**
     * Asks for outstation details for the area and the drop city, then hides the panels and the
     * pin whatever the post did. The reply opens CheckOutOutStation.
     */
    private void callOutStationsDetailsApi() {
        try {
            data.clear();
            data.put("area", "" + SELECTED_AREA_ID);
            data.put("city", "" + SELECTED_CITY_DROP);
            apiManagerNew._post("OUTSTAION_RIDE_DETAILS", "https://www.service.example/public/api/user/outstation-details", data, sessionManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        MapUtils.slideiewToBottom(bottomLayout);
        MapUtils.slideToTop(topLayout, -500);
        rideNowBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shrink));
        dottedLine.setVisibility(View.GONE);
        pinColor.setVisibility(View.GONE);
    }

    /**
     * Ride-later requests are also posted under the name CHECK_OUT_RIDE_NOW, so their replies use
     * the same callback cases. The panels stay hidden until a reply or a returning screen restores
     * them.
     */
    private void callRideNowApi() {
        try {
            apiManagerNew._post("CHECK_OUT_RIDE_NOW", "https://www.service.example/public/api/user/checkout", data, sessionManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MapUtils.slideiewToBottom(bottomLayout);
        MapUtils.slideToTop(topLayout, -500);
        rideNowBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shrink));
        dottedLine.setVisibility(View.GONE);
        pinColor.setVisibility(View.GONE);
    }

    /**
     * Checks that the drop point lies in a served area for the current service. In the reply,
     * result "1" continues to outstation details for service 4 or to checkout for the others; any
     * other result shows showDialogNoAreaFound with the server's message.
     */
    private void checkDropLoactionArea() {
        if (DROP_LOCATION == null) {
            Snackbar.make(drawerLayout, "" + getResources().getString(R.string.please_enter_drop_location), Snackbar.LENGTH_SHORT).show();
        } else {
            data.clear();
            data.put("area_id", "" + SELECTED_AREA_ID);
            data.put("latitude", "" + DROP_LOCATION.latitude);
            data.put("longitude", "" + DROP_LOCATION.longitude);
            data.put("service_type", "" + SELECTED_SERVICE_ID);
            try {
                apiManagerNew._post("CHECK_DROP_AREA", "https://www.service.example/public/api/user/check-droplocation/area", data, sessionManager);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A car tap also clears the overlay if it is still up, and fetches drivers at once instead of
     * waiting for the next tick.
     */
    @Override
    public void onCarClick(String vehicleId, String packageId) {
        if (IS_INITIAL_LOADING_SHOW) {
            hideInitialLoadingView();
        }
        this.SELECTED_VEHICLE_ID = vehicleId;
        this.PACKAGE_ID = "";
       callDriversAPI();
    }

    /**
     * Takes the area and the first service type from the loaded data, so at least one service type
     * must be present. The main button uses the continuee string for service 4 and the ride-now
     * string otherwise; services 4 and 5 also hide ride later.
     */
    @Override
    public void onCarLoaded(ModelViewServcesAndCars modelViewServcesAndCars) {
        this.SELECTED_AREA_ID = "" + modelViewServcesAndCars.getData().getId();
        this.SELECTED_SERVICE_ID = "" + modelViewServcesAndCars.getData().getService_types().get(0).getId();
        if (SELECTED_SERVICE_ID.equals("2") || SELECTED_SERVICE_ID.equals("3") || SELECTED_SERVICE_ID.equals("4") || SELECTED_SERVICE_ID.equals("5")) {
            layout_sliing_button.setVisibility(View.GONE);
        } else {
            layout_sliing_button.setVisibility(View.GONE);
        }

        if (!(SELECTED_SERVICE_ID.equals("4") || SELECTED_SERVICE_ID.equals("5"))) {
            rideNow.setText(getResources().getString(R.string.TRIAL_ACTIVITY__ride_now));
        } else {
            if (SELECTED_SERVICE_ID.equals("4")) {
                rideNow.setText(getResources().getString(R.string.continuee));
            } else {
                rideNow.setText(getResources().getString(R.string.TRIAL_ACTIVITY__ride_now));
            }
            rideLater.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the package row to a height of 120 through MapUtils; hidePackahe closes it to 0.
     */
    @Override
    public void showPackage() {
        MapUtils.animateHeightOfLayout(120, packageSelectorLayout);
    }

    @Override
    public void hidePackahe() {
        MapUtils.animateHeightOfLayout(0, packageSelectorLayout);
    }

    /**
     * Applies the same button rules as onCarLoaded for the newly picked service. When the service
     * has packages, it also shows the label of the one at selected_package_position.
     */
    @Override
    public void onServiceSelected(ModelViewServcesAndCars.DataBean.ServiceTypesBean selected_Service, int selected_package_position) {
        this.mSelectedService = selected_Service;
        SELECTED_SERVICE_ID = "" + mSelectedService.getId();

        if (SELECTED_SERVICE_ID.equals("2") || SELECTED_SERVICE_ID.equals("3") || SELECTED_SERVICE_ID.equals("4") || SELECTED_SERVICE_ID.equals("5")) {
            layout_sliing_button.setVisibility(View.GONE);
        } else {
            layout_sliing_button.setVisibility(View.GONE);
        }

        if (!(SELECTED_SERVICE_ID.equals("4") || SELECTED_SERVICE_ID.equals("5"))) {
            rideNow.setText(getResources().getString(R.string.TRIAL_ACTIVITY__ride_now));
        } else {
            if (SELECTED_SERVICE_ID.equals("4")) {
                rideNow.setText(getResources().getString(R.string.continuee));
            } else {
                rideNow.setText(getResources().getString(R.string.TRIAL_ACTIVITY__ride_now));
            }
            rideLater.setVisibility(View.GONE);
        }

        if (selected_Service.getPackageX().size() > 0) {
            packageNameTxt.setText("" + mSelectedService.getPackageX().get(selected_package_position).getName());
        }
    }

    /**
     * Stores the picked day as year/month/day, with a 1-based month and no zero padding, then
     * opens a 24-hour time picker set to the current time.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is 0-based, so it is shifted here; the check below likewise adds 1 to
        // Calendar's month to compare like with like.
        monthOfYear = monthOfYear + 1;
        LATERDATE = year + "/" + monthOfYear + "/" + dayOfMonth;
        final Calendar calendar = Calendar.getInstance();
        TimePickerDialog tpd = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        // Only a ride later on the day that the ride-later hours from now end on limits the time.
        Calendar earliest = Calendar.getInstance();
        try {
            int dynamic_time = Integer.parseInt("" + sessionManager.getAppConfig().getData().getRide_late().getRide_later_hours());
            // The earliest time is now plus the configured ride-later hours, e.g. 14:30 with 2
            // gives 16:30, and 23:30 with 1 gives 00:30 the next day. If the setting can't be
            // parsed, a snackbar shows and the picker opens with no minimum.
            earliest.add(Calendar.HOUR_OF_DAY, dynamic_time);
            if (earliest.get(Calendar.YEAR) == year && earliest.get(Calendar.MONTH) + 1 == monthOfYear && earliest.get(Calendar.DAY_OF_MONTH) == dayOfMonth) {
                Timepoint timepoint = new Timepoint(earliest.get(Calendar.HOUR_OF_DAY), earliest.get(Calendar.MINUTE), earliest.get(Calendar.SECOND));
                tpd.setMinTime(timepoint);
            }
        } catch (Exception e) {
            Snackbar.make(drawerLayout, "unable to set dynamic later time ", Snackbar.LENGTH_SHORT).show();
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());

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
     * Formats the time as two-digit HH:mm (9 and 5 give "09:05"), then books a later ride with
     * booking_type "2". The drop list here is one entry built from DROP_LOCATION, not the stops
     * editor's list; with no drop point it stays empty.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        String hourString, minuteString;
        if (hourOfDay < 10) {
            hourString = "0" + hourOfDay;
        } else {
            hourString = "" + hourOfDay;
        }
        if (minute < 10) {
            minuteString = "0" + minute;
        } else {
            minuteString = "" + minute;
        }
        LATERTIME = hourString + ":" + minuteString;
        try {
            // A new array each time, so an earlier booking's drops are not carried into this one.
            jsArray = new JSONArray();
            if (DROP_LOCATION != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("stop", "1");
                jsonObject.put("drop_latitude", "" + DROP_LOCATION.latitude);
                jsonObject.put("drop_longitude","" + DROP_LOCATION.longitude);
                jsonObject.put("drop_location", dropAddressTxt.getText().toString());
                jsonObject.put("status", "1");
                jsArray.put(jsonObject);
            }
            callCheckOutAPI("2", "CHECK_OUT_RIDE_LATER");
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }

    /**
     * Receives string events on the main thread while registered between onResume and onPause. Any
     * event closes the searching overlay and restarts polling. A payload with booking status 1002
     * then stops polling again and opens tracking for that booking, and a payload that fails to
     * parse shows its error in a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String data) {

        try {
            hideLoadigView();
            ModelRideNotifications modelRideNotifications = SingletonGson.getInstance().fromJson("" + data, ModelRideNotifications.class);
            if (modelRideNotifications.getData().getBooking_status() == 1002) {
                mHandeler.removeCallbacks(mRunnable);
                startActivity(new Intent(this, TrackingActivity.class).putExtra("BOOKING_ID", "" + modelRideNotifications.getData().getBooking_id()));
            }
        } catch (Exception e) {
            Snackbar.make(drawerLayout, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows HolderBottomList as a sheet that back and outside taps can't dismiss.
     */
    private void showBottomDialog() {
        HolderBottomList bottomSheetFragment = new HolderBottomList();
        bottomSheetFragment.setCancelable(false);
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    /**
     * Receives the slot index for stop editing; every mode-3 write uses it.
     */
    @Override
    public void setPostion(int position) {
        this.poistion = position;
    }

    @Override
    @SuppressLint("LongLogTag")
    public void setPostionCancel(int positioncncel) {

    }

    /**
     * Handles every control registered in initializeClickListeners, switching on the view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_menu_btn:
                drawerLayout.closeDrawers();
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.cancel:
                try {
                    HashMap<String, String> b_id = new HashMap<>();
                    // Reads the booking id back from the overlay text. The AUTO_CANCEL reply then
                    // decides between opening tracking and closing the overlay.
                    b_id.put("booking_id", "" + loadingRideTypeText.getText().toString().replace("RIDE ID: #", ""));
                    apiManagerNew._post("AUTO_CANCEL", "https://www.service.example/public/api/user/booking/autocancel", b_id, sessionManager);
                } catch (Exception e) {
                    Snackbar.make(drawerLayout, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
                    ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());

                }
                break;
            case R.id.cancel_fav:
                MapUtils.hideKeyboard(this);
                showFavouiteLayout(false);
                break;
            case R.id.customer_support:
                drawerLayout.closeDrawers();
                startActivity(new Intent(this, CustomerSupportActivity.class));
                break;
            case R.id.drop_fav_image:
                // While the drop field still shows either placeholder text, favAddress gets a
                // prompt and the panel stays shut. Only the active field's heart is visible (see
                // setPickerView), so SELECTED_LAYOUT picks the field whose address and point are
                // copied.
                if (dropAddressTxt.getText().toString().equals(getString(R.string.pick_up_location))||dropAddressTxt.getText().toString().equals(getString(R.string.drop_location))){
                    favAddress.setText(getString(R.string.please_enter_drop_location));
                }else {
                    if (SELECTED_LAYOUT == 1) {
                        favAddress.setText("" + pickAddressTxt.getText().toString());
                        FAV_LOCATION = this.PICK_LOCATION;
                    } else if (SELECTED_LAYOUT == 2) {
                        favAddress.setText("" + dropAddressTxt.getText().toString());
                        FAV_LOCATION = this.DROP_LOCATION;
                    }
                    showFavouiteLayout(true);
                }

                break;
            // Coming from pickup it switches to drop, recolours and recentres on an existing drop
            // point; in any other mode it sets mode 2 and opens the place search.
            case R.id.drop_layout:
                if (SELECTED_LAYOUT == 1) {
                    SELECTED_LAYOUT = 2;
                    setPickerView();
                    if (DROP_LOCATION != null) {
                        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                .target(DROP_LOCATION).zoom(Config.MapDefaultZoom).build()));
                    }
                } else {
                    SELECTED_LAYOUT = 2;
                    startPlacePickerActivity();
                    break;
                }
                break;
            case R.id.favourite_driver_button:
                startActivity(new Intent(this, FavouriteDriverActivity.class));
                break;
            // The progress view is hidden both before and after the request. The new fix recentres
            // the camera, and the idle listener then fills the active field for that point.
            case R.id.gps_btn:
                positionProgress.setVisibility(View.GONE);
                samLocationRequestService.executeService(new SamLocationRequestService.SamLocationListener() {
                    @Override
                    public void onLocationUpdate(Location location) {
                        try {
                            positionProgress.setVisibility(View.GONE);
                            gpsBtn.setVisibility(View.VISIBLE);
                            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                                    .zoom(Config.MapDefaultZoom)
                                    .build()));
                        } catch (Exception e) {
                            Snackbar.make(drawerLayout, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
                            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                        }

                    }
                });


                break;
            case R.id.language_menu_btn:
                drawerLayout.closeDrawers();
                try {
                    final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
                    builderSingle.setTitle(R.string.select_language);
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
                    for (int i = 0; i < sessionManager.getAppConfig().getData().getLanguages().size(); i++) {
                        arrayAdapter.add("" + sessionManager.getAppConfig().getData().getLanguages().get(i).getName());

                    }
                    builderSingle.setNegativeButton(getResources().getString(R.string.cancel), (dialogInterface, which) -> dialogInterface.dismiss());
                    // Saves the chosen locale, finishes this instance and the static one, then
                    // reloads from the splash screen.
                    builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
                        sessionManager.setLanguage("" + sessionManager.getAppConfig().getData().getLanguages().get(which).getLocale());
                        finish();
                        activity.finish();
                        startActivity(new Intent(this, SplashActivity.class));
                        dialog.dismiss();
                    });
                    builderSingle.show();
                } catch (Exception e) {
                    Snackbar.make(drawerLayout, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
                }
                break;
            // Logs out only after confirmation. The LOGOUT reply clears the session and returns to
            // the splash screen.
            case R.id.login_btn:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(R.string.logout_small);
                builder.setMessage(R.string.are_you_sure_to_log_out)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    apiManagerNew._post("LOGOUT", "https://www.service.example/public/api/user/logout", null, sessionManager);
                                } catch (Exception e) {
                                    Snackbar.make(drawerLayout, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
                                    ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                drawerLayout.closeDrawers();
                builder.create().show();
                break;
            case R.id.menu_btn:
                // In an Arabic locale the drawer opens from the right; otherwise it opens from the
                // left.
                if (Locale.getDefault().getLanguage().equals("ar")) {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);

                }
                break;
            case R.id.notification_menu_btn:
                startActivity(new Intent(this, NotificationActivity.class));
                drawerLayout.closeDrawers();
                break;
            case R.id.package_selector_layout:
                showPackageSelectorDialog();
                break;
            case R.id.payment_menu_btn:
                startActivity(new Intent(MainActivity.this, CardListActivity.class));
                drawerLayout.closeDrawers();
                break;
            case R.id.pick_fav_image:
                // Works like the drop heart, except that an unset field shows a snackbar instead
                // of writing the prompt into favAddress.
                if (pickAddressTxt.getText().toString().equals(getString(R.string.pick_up_location))||pickAddressTxt.getText().toString().equals(getString(R.string.drop_location))){
                    Snackbar.make(drawerLayout, "" + getResources().getString(R.string.please_enter_drop_location), Snackbar.LENGTH_SHORT).show();
                }else {
                    if (SELECTED_LAYOUT == 1) {
                        favAddress.setText("" + pickAddressTxt.getText().toString());
                        FAV_LOCATION = this.PICK_LOCATION;
                    } else if (SELECTED_LAYOUT == 2) {
                        favAddress.setText("" + dropAddressTxt.getText().toString());
                        FAV_LOCATION = this.DROP_LOCATION;
                    }
                    showFavouiteLayout(true);
                }
                break;
            case R.id.pick_layout:
                // Switches from drop to pickup and recentres on an existing pickup point. In any
                // other mode the tap does nothing, unlike drop_layout.
                if (SELECTED_LAYOUT == 2) {
                    SELECTED_LAYOUT = 1;
                    setPickerView();
                    if (PICK_LOCATION != null) {
                        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                .target(PICK_LOCATION).zoom(Config.MapDefaultZoom).build()));
                    }
                }
                break;
            case R.id.profile_menu_btn:
                startActivity(new Intent(this, EditProfileActivity.class));
                drawerLayout.closeDrawers();
                break;

            case R.id.radio:
                // The "3" category shows the name field and keyboard; the other categories hide
                // them.
                if (getSelectedAddressType().equals("3")) {
                    addressName.setVisibility(View.VISIBLE);
                    MapUtils.showSoftKeyboard(addressName, this);
                } else {
                    addressName.setVisibility(View.GONE);
                    MapUtils.hideKeyboard(this);
                }
                break;
            case R.id.rate_card_menu_btn:
                // The rate card is for the current area, which is "" until the cars have loaded.
                startActivity(new Intent(this, PriceCardActivity.class).putExtra("SELECTED_AREA_ID", "" + SELECTED_AREA_ID));
                break;
            case R.id.refer_menu_btn:
                startActivity(new Intent(this, ReferAndEarnActivity.class));
                break;
            case R.id.report_issue_menu_btn:
                drawerLayout.closeDrawers();
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "" + sessionManager.getAppConfig().getData().getCustomer_support().getMail(), null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "" + getResources().getString(R.string.report_issue));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                    startActivity(Intent.createChooser(emailIntent, "" + getResources().getString(R.string.send_email)));

                    emailIntent.setType("text/plain");
                } catch (Exception e) {
                    Snackbar.make(drawerLayout, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.ride_later:
                // A later ride needs a drop point. The date picker opens on, and can't go earlier
                // than, now plus the configured hours; if those can't be read, now is used. The
                // chosen date continues in onDateSet and then onTimeSet.
                if (DROP_LOCATION != null) {
                    final Calendar calendar = Calendar.getInstance();
                    try {
                        // The ride-later hours from now end on the first day that can be picked:
                        // today, or tomorrow late in the evening.
                        calendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt("" + sessionManager.getAppConfig().getData().getRide_late().getRide_later_hours()));
                    } catch (Exception e) {
                        ApporioLog.logE(TAG, "Exception caught while reading the ride-later hours " + e.getMessage());
                    }
                    final DatePickerDialog dpd = DatePickerDialog.newInstance(
                            this,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    dpd.setMinDate(calendar);
                    dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
                    dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
                    dpd.show(getFragmentManager(), "Date Picker Dialog");
                } else {
                    Snackbar.make(drawerLayout, "" + getResources().getString(R.string.please_enter_drop_location), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.ride_later_clock:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
            case R.id.ride_now:
                Log.e("***makeJson",""+makeJson);
                // jsArray is rebuilt on each press: the stops editor's list when it has entries,
                // otherwise one drop entry, otherwise empty.
                jsArray = new JSONArray();
                    if (DROP_LOCATION != null) {
                        getJsonObject();
                    }
                // Service 1 with a drop point and service 4 go through the drop-area check first,
                // while service 1 without a drop point books at once. Service 5 needs a drop point
                // and then opens the seat sheet, where the seat tap continues the booking. Any
                // other service books at once.
                if (SELECTED_SERVICE_ID.equals("1")|| SELECTED_SERVICE_ID.equals("4")) {
                    if (SELECTED_SERVICE_ID.equals("1")) {
                        if (DROP_LOCATION == null) {
                            try {
                                callCheckOutAPI("1", "CHECK_OUT_RIDE_NOW");
                            } catch (Exception e) {
                                ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                            }
                        } else {
                                checkDropLoactionArea();
                        }
                    } else {
                        checkDropLoactionArea();
                    }
                } else {
                    if (SELECTED_SERVICE_ID.equals("5")) {
                        if (DROP_LOCATION == null) {
                            Snackbar.make(drawerLayout, "" + getResources().getString(R.string.please_enter_drop_location), Snackbar.LENGTH_SHORT).show();
                        } else {
                            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    } else {
                        try {

                            callCheckOutAPI("1", "CHECK_OUT_RIDE_NOW");
                        } catch (Exception e) {
                            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                        }
                    }
                }
                break;
            // A seat choice sets the rider count and continues the service 5 booking through the
            // drop-area check.
            case R.id.rlSelect1Seat:
                noOfRiders=1;
                callPoolRideMethod();
                break;
            case R.id.rlSelect2Seat:
                noOfRiders=2;
                callPoolRideMethod();
                break;
            case R.id.save:
                // A favourite needs a point. The post carries its text, category and custom name,
                // and the reply closes the panel and fills the active field's heart.
                if (FAV_LOCATION == null) {
                    Snackbar.make(drawerLayout, "" + getResources().getString(R.string.please_enter_drop_location), Snackbar.LENGTH_SHORT).show();
                } else {
                    data.clear();
                    data.put("latitude", "" + FAV_LOCATION.latitude);
                    data.put("longitude", "" + FAV_LOCATION.longitude);
                    data.put("location", "" + favAddress.getText().toString());
                    data.put("category", "" + getSelectedAddressType());
                    data.put("other_name", "" + addressName.getText().toString());
                    Log.d(TAG, "" + data);
                    try {
                        apiManagerNew._post("ADD_FAVOURITE_LOCATION", "https://www.service.example/public/api/user/favourite/location", data, sessionManager);
                    } catch (Exception e) {
                        ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                    }
                }
                break;
            case R.id.settings_menu_btn:
                startActivity(new Intent(this, SettingsActivity.class));
                drawerLayout.closeDrawers();
                break;
            case R.id.terms_and_condition_menu_btn:
                drawerLayout.closeDrawers();
                startActivity(new Intent(this, TermsAndConditionActivity.class));
                break;
            case R.id.trips_menu_btn:
                startActivity(new Intent(this, TripHistoryActivity.class));
                drawerLayout.closeDrawers();
                break;
            case R.id.wallet_btn:
                startActivity(new Intent(this, WalletActivity.class));
                drawerLayout.closeDrawers();
                break;
        }
    }

    /**
     * Closes the seat sheet and starts the drop-area check, whose passing reply leads to checkout.
     */
    private void callPoolRideMethod() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        checkDropLoactionArea();
    }

    /**
     * Prefers the stop list returned by the stops screen (stopsJsonArray) when it has entries; otherwise
     * builds a single drop entry from DROP_LOCATION. The assignment shares the stopsJsonArray object
     * rather than copying it.
     */
    private void getJsonObject() {
        try {
            if (stopsJsonArray != null && stopsJsonArray.length() != 0) {
                jsArray = stopsJsonArray;
                Log.d("****Object==>", "***Array==>" + jsArray);
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("stop", "1");
                jsonObject.put("drop_latitude", "" + DROP_LOCATION.latitude);
                jsonObject.put("drop_longitude", "" + DROP_LOCATION.longitude);
                jsonObject.put("drop_location", dropAddressTxt.getText().toString());
                jsonObject.put("status", "1");
                // jsArray must already exist; ride_now creates a new one just before calling this.
                jsArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows request progress, treating state 0 as started and any other value as finished. Saving
     * a favourite swaps the save button for a busy label. The drop-area, checkout and outstation
     * requests lock map scrolling and show the progress card, which keeps the pinned point still
     * while they run.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onAPIRunningState(int state, String APINAME) {

        switch (APINAME) {
            case "ADD_FAVOURITE_LOCATION":
                if (APINAME.equals("ADD_FAVOURITE_LOCATION")) {
                    if (state == 0) {
                        cancelFav.setVisibility(View.GONE);
                        save.setText(R.string.saving_address);
                        save.setEnabled(false);
                    } else {
                        cancelFav.setVisibility(View.VISIBLE);
                        save.setText(R.string.save);
                        save.setEnabled(true);
                    }
                }
                break;
            case "CHECK_DROP_AREA":
                if (state == 0) {
                    mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
                total_drop_points = 0;
                break;
            case "CHECK_OUT_RIDE_NOW":
                if (state == 0) {
                    mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
                total_drop_points = 0;
                break;
            case "OUTSTAION_RIDE_DETAILS":
                if (state == 0) {
                    mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
                    progressBar.setVisibility(View.GONE);

                }
                break;
        }
    }

    /**
     * Dispatches server replies by request name. A parse or data failure in any case is caught and
     * logged, and handling stops at the failing step.
     */
    @Override
    @SuppressLint("NewApi")
    public void onFetchComplete(Object script, String APINAME) {
        try {

            switch (APINAME) {
                // Follows the same address and city rules as the camera-idle geocoding, but uses
                // the live SELECTED_LAYOUT. When the city comes back as "CITY_NOT_FOUND", that
                // text is shown in a toast.
                case "REVERSE_GEOCODE":
                    ModelReverseGeocode modelReverseGeocode = SingletonGson.getInstance().fromJson("" + script, ModelReverseGeocode.class);
                    setAddressTet("" + modelReverseGeocode.getData().getAddress());
                    if (!modelReverseGeocode.getData().getCity().equals("CITY_NOT_FOUND")) {
                        if (!SELECTED_CITY.equals("" + modelReverseGeocode.getData().getCity())) {
                            SELECTED_CITY = modelReverseGeocode.getData().getCity();
                            if (SELECTED_LAYOUT == 2) {
                                SELECTED_CITY_DROP = modelReverseGeocode.getData().getCity();
                            }
                            if (SELECTED_LAYOUT == 1) {
                                if (placeholder.getChildCount() > 0) {
                                    placeholder.refresh();
                                } else {
                                    holderCars  = new HolderCars(this, getSupportFragmentManager(), mGoogleMap, sessionManager, this, this);
                                    placeholder.addView(
                                            holderCars
                                    );
                                    hideInitialLoadingView();
                                }

                            }
                        }
                    } else {
                        Toast.makeText(this, "" + modelReverseGeocode.getData().getCity(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "ADD_FAVOURITE_LOCATION":
                    // Fills the pickup heart in pickup mode and the drop heart in any other mode.
                    ModelAddAddress address = SingletonGson.getInstance().fromJson("" + script, ModelAddAddress.class);
                    showFavouiteLayout(false);
                    if (SELECTED_LAYOUT == 1) {
                        pickFavImage.setImageResource(R.drawable.ic_favorite_black_24dp);
                    } else {
                        dropFavImage.setImageResource(R.drawable.ic_favorite_black_24dp);
                    }
                    break;
                case "DRIVERS":
                    // Places markers for the returned drivers. A marker failure is logged here, so
                    // the outer catch isn't reached.
                    ModelDrivers modelDrivers = SingletonGson.getInstance().fromJson("" + script, ModelDrivers.class);
                    try {
                        MapUtils.setMarker(modelDrivers, mGoogleMap);
                    } catch (Exception e) {
                        ApporioLog.logE(TAG, "Exception caught while setting marker " + e.getMessage());
                    }
                    break;
                case "CHECK_OUT_RIDE_NOW":
                    // Opens checkout with a shared-element transition from the progress card and
                    // passes the card's centre for the reveal; for example, x 100 and width 80
                    // give 140. jsArray is dropped so the next booking rebuilds it, and the result
                    // returns as CONFIRM_RIDE_ACTIVITY.
                    ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this,
                            progressBar,
                            progressBar.getTransitionName());
                    int revealX = (int) (progressBar.getX() + progressBar.getWidth() / 2);
                    int revealY = (int) (progressBar.getY() + progressBar.getHeight() / 2);
                    jsArray = null;
                    startActivityForResult(new Intent(this, CheckOutActivity.class).putExtra("x", revealX).putExtra("y", revealY).putExtra("NAVIGATION", "1").putExtra("SCRIPT", "" + script), CONFIRM_RIDE_ACTIVITY, activityOptions.toBundle());
                    break;
                case "ACTIVE_RIDE":
                    ModelActiveRide modelActiveRide = SingletonGson.getInstance().fromJson("" + script, ModelActiveRide.class);
                    // Only the first booking in the list is checked, and an empty list throws into
                    // the outer catch. Status "1001" reopens the searching overlay. "1002", "1003"
                    // and "1004" close it and offer a go-to-ride action, shown until dismissed
                    // when the booking isn't bookable.
                    if (modelActiveRide.getData().get(0).getBooking_status().equals("1001")) {
                        showLoadingView("" + modelActiveRide.getData().get(0).getId());
                    }
                    if (modelActiveRide.getData().get(0).getBooking_status().equals("1002") || modelActiveRide.getData().get(0).getBooking_status().equals("1003") || modelActiveRide.getData().get(0).getBooking_status().equals("1004")) {
                        hideLoadigView();
                        Snackbar.make(drawerLayout, "" + modelActiveRide.getMessage(), modelActiveRide.isBookable() ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_INDEFINITE).setAction("" + getResources().getString(R.string.go_to_ride), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(MainActivity.this, TrackingActivity.class).putExtra("BOOKING_ID", "" + modelActiveRide.getData().get(0).getId()));
                            }
                        }).show();
                    }
                    break;
                case "AUTO_CANCEL":
                    ModelAutoCancel modelAutoCancel = SingletonGson.getInstance().fromJson("" + script, ModelAutoCancel.class);
                    // Status 1002 opens tracking and 1016 shows the server message. Either way,
                    // the searching overlay closes and polling restarts.
                    if (modelAutoCancel.getData().getBooking_status() == 1002) {
                        startActivity(new Intent(this, TrackingActivity.class).putExtra("BOOKING_ID", "" + modelAutoCancel.getData().getBooking_id()));
                    }
                    if (modelAutoCancel.getData().getBooking_status() == 1016) {
                        Snackbar.make(drawerLayout, "" + modelAutoCancel.getMessage(), Snackbar.LENGTH_SHORT).show();
                    }
                    hideLoadigView();
                    break;
                case "LOGOUT":
                    // Clears the session before finishing, so the splash screen starts signed out.
                    sessionManager.logoutUser();
                    finish();
                    startActivity(new Intent(this, SplashActivity.class));
                    break;
                case "CHECK_DROP_AREA":
                    ModelResultCheck modelResultCheck = SingletonGson.getInstance().fromJson("" + script, ModelResultCheck.class);
                    if (!modelResultCheck.result.equals("1")) {
                        showDialogNoAreaFound(modelResultCheck.message);
                    } else {
                        if (SELECTED_SERVICE_ID.equals("4")) {
                            Log.e("Drop_CITY",""+SELECTED_CITY_DROP);
                            callOutStationsDetailsApi();
                        } else {
                            try {
                                callCheckOutAPI("1", "CHECK_OUT_RIDE_NOW");
                            } catch (Exception e) {
                                ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
                            }
                        }
                    }
                    break;
                case "OUTSTAION_RIDE_DETAILS":
                    ActivityOptionsCompat activityOptions1 = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this,
                            progressBar,
                            progressBar.getTransitionName());
                    int revealX1 = (int) (progressBar.getX() + progressBar.getWidth() / 2);
                    int revealY1 = (int) (progressBar.getY() + progressBar.getHeight() / 2);
                    // Passes both points as doubles, whereas the stops editor gets them as text.
                    startActivityForResult(new Intent(this, CheckOutOutStation.class)
                            .putExtra("PICK_LATITUDE", PICK_LOCATION.latitude)
                            .putExtra("PICK_LONGITUDE", PICK_LOCATION.longitude)
                            .putExtra("PICK_LOCATION", pickAddressTxt.getText().toString())
                            .putExtra("DROP_LATITUDE", DROP_LOCATION.latitude)
                            .putExtra("DROP_LONGITUDE", DROP_LOCATION.longitude)
                            .putExtra("DROP_LOCATION", dropAddressTxt.getText().toString())
                            .putExtra("x", revealX1)
                            .putExtra("y", revealY1)
                            .putExtra("SCRIPT", "" + script), CONFIRM_RIDE_ACTIVITY, activityOptions1.toBundle());
                    break;
            }
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while parsing " + e.getMessage());
        }

    }

    /**
     * Handles replies routed here as zero results. It shows checkout messages and brings the
     * button back, puts a geocode message on the overlay, and clears every driver marker when no
     * drivers come back. Every case then restores the panels, the pin and the dotted line.
     */
    @Override
    public void onFetchResultZero(String script, String APINAME) {
        switch (APINAME) {
            case "CHECK_OUT_RIDE_LATER":
                Snackbar.make(drawerLayout, "" + script, Snackbar.LENGTH_SHORT).show();
                rideNowBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.unshrink));

                break;
            case "CHECK_OUT_RIDE_NOW":
                Snackbar.make(drawerLayout, "" + script, Snackbar.LENGTH_SHORT).show();
                rideNowBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.unshrink));

                break;
            case "REVERSE_GEOCODE":
                initialLoadingText.setText("" + script);
                break;
            case "ACTIVE_RIDE":
                break;
            case "DRIVERS":
                // The map and the MapUtils marker bookkeeping are cleared together so they stay in
                // step.
                mGoogleMap.clear();
                MapUtils.Markerbank.driver_id_data.clear();
                MapUtils.Markerbank.markers_data.clear();
                break;
        }
        MapUtils.showViewtooriginalPosition(bottomLayout);
        MapUtils.showViewtooriginalPosition(topLayout);
        pinColor.setVisibility(View.VISIBLE);
        dottedLine.setVisibility(View.VISIBLE);
    }

    /**
     * A null Intent or missing extra throws, and the outer catch swallows it, so a screen that
     * returns no data leaves everything as it was.
     */
    @Override
    @SuppressLint("SetTextI18n")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                case PLACE_PICKER_ACTIVITY:
                    // An empty name is ignored. In mode 3, the stop counters go up and the stop
                    // list appears before the text and point are stored; the point is then set as
                    // if the camera had stopped there.
                    if(!data.getExtras().getString("ADDRESS_NAME").equals("")) {
                        if(SELECTED_LAYOUT == 3)
                        {
                            totalStopsAdded++;
                            stopsAdded++;
                            stops.set(poistion, String.valueOf(stopsAdded));
                            add_location.setVisibility(View.VISIBLE);

                        }
                        setAddressTet("" + data.getExtras().getString("ADDRESS_NAME"));
                        // Runs after setAddressTet because it can move mode 3 to 5, and
                        // setAddressTet writes nothing in mode 5.
                        setLocationAndIcon(new LatLng(Double.parseDouble("" + data.getExtras().getString("LATITUDE")), Double.parseDouble("" + data.getExtras().getString("LONGITUDE"))));
                        if (SELECTED_LAYOUT != 3) {
                            // Recentring fires the idle listener, which stores the same point and
                            // geocodes it again, possibly replacing the picked name with the
                            // geocoder's text.
                            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                    .target(new LatLng(Double.parseDouble("" + data.getExtras().getString("LATITUDE")), Double.parseDouble("" + data.getExtras().getString("LONGITUDE"))))
                                    .zoom(Config.MapDefaultZoom).build()));
                        }
                    }
                    break;
                case CONFIRM_RIDE_ACTIVITY:
                    // Booking type "1" returns to the searching overlay for the new booking id,
                    // and any other type only shows the message. An empty SCRIPT restores the
                    // panels instead.
                    progressBar.setVisibility(View.GONE);
                    if (!data.getExtras().getString("SCRIPT").equals("")) {
                        modelConfirm = SingletonGson.getInstance().fromJson("" + data.getExtras().getString("SCRIPT"), ModelConfirm.class);
                        if (modelConfirm.getData().getBooking_type().equals("1")) {
                            showLoadingView("" + modelConfirm.getData().getId());
                        } else {

                            Snackbar.make(drawerLayout, "" + modelConfirm.getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        MapUtils.showViewtooriginalPosition(bottomLayout);
                        MapUtils.showViewtooriginalPosition(topLayout);
                        rideNowBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.unshrink));
                        pinColor.setVisibility(View.VISIBLE);
                        dottedLine.setVisibility(View.VISIBLE);
                    }
                    break;
                // Request 199 returns the stop list as a JSON string in "jsonArray". It is kept in
                // static stopsJsonArray so getJsonObject and onResume see it, e.g. three entries show "3
                // stops".
                case 199:

                    try {
                        String jsonArray = data.getExtras().getString("jsonArray");
                        try {
                            stopsJsonArray = new JSONArray(jsonArray);
                            Log.e("JsonArray", String.valueOf(stopsJsonArray));
                            // One entry or fewer shows "Add stops"; two or more show the count.
                            if (stopsJsonArray != null) {
                                if (stopsJsonArray.length() > 1) {
                                    llStops.setVisibility(View.VISIBLE);
                                    tvStops.setText(stopsJsonArray.length() + " stops");
                                } else {
                                    llStops.setVisibility(View.VISIBLE);
                                    tvStops.setText("Add stops");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    } catch (Exception e) {
                    }
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each resume refreshes the drawer and the active ride, restarts polling and subscribes to
     * events. EventBus rejects a second registration, so this must stay paired with the unregister
     * in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Constants.IS_MAINACTIVTY_OPEN = true;
        setUpView();
        startDriverFetchingInterval();
        EventBus.getDefault().register(this);
        // The stops label follows the same rule as the request 199 handler: more than one entry
        // shows the count, and anything else shows "Add stops".
        if (stopsJsonArray != null) {

            if (stopsJsonArray.length() > 1) {
                llStops.setVisibility(View.VISIBLE);
                tvStops.setText(stopsJsonArray.length() + " stops");
            } else {
                llStops.setVisibility(View.VISIBLE);
                tvStops.setText("Add stops");
            }
        }else {
            llStops.setVisibility(View.VISIBLE);
            tvStops.setText("Add stops");
        }


    }


    @Override
    protected void onPause() {
        // Polling stops before the screen goes to the background and restarts in onResume.
        mHandeler.removeCallbacks(mRunnable);
        Constants.IS_MAINACTIVTY_OPEN = false;
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Back closes the favourite panel first, then an open drawer, and only after that finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (IS_FAV_SHOW) {
            showFavouiteLayout(false);
        } else {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            } else {
                finish();
            }
        }
    }

    /**
     * Shows the server's message in a full-screen translucent dialog that only its OK view can
     * close.
     */
    private void showDialogNoAreaFound(String message) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_no_driver_available);
        dialog.setCancelable(false);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText("" + message);
        LinearLayout ll_ok_accept = (LinearLayout) dialog.findViewById(R.id.ll_ok_accept);
        ll_ok_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }


}
