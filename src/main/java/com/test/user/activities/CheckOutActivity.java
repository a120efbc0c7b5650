/*
 * Shows a ride checkout card over a map. onCreate parses the checkout JSON from the intent into
 * modelCheckOut and fills the views through setDataToScreen; when the map is ready it marks pickup
 * and, if present, drop. The user can open payment options, which replaces this screen, apply a
 * coupon, whose reply redraws the views, or confirm, which posts the checkout id and is answered
 * through the API callbacks by key. The card opens and closes with a circular animation from an
 * intent-supplied point, and closing returns the confirm response as the SCRIPT extra.
 */
package com.test.user.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.test.user.R;
import com.test.user.activities.outstationsScreen.CheckOutOutStation;
import com.test.user.activities.paymentOptions.PaymentOptions;
import com.test.user.customviews.typefaces.TypeFaceGoogle;
import com.test.user.models.ModelCheckOut;
import com.test.user.models.ModelConfirm;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

public class CheckOutActivity extends Activity implements ApiManagerNew.APIFETCHER, OnMapReadyCallback {
    public static CheckOutActivity activity;
    @Bind(R.id.pick_up_location_txt)
    TextView pickUpLocationTxt;

    @Bind(R.id.destination_txt)
    TextView destinationTxt;

    @Bind(R.id.est_time_txt)
    TextView estTimeTxt;

    @Bind(R.id.est_amount_txt)
    TextView estAmountTxt;

    @Bind(R.id.est_cut_amount_txt)
    TextView estCutAmountTxt;

    @Bind(R.id.payment_txt)
    TextView paymentTxt;

    @Bind(R.id.payment_layout)
    LinearLayout paymentLayout;
    @Bind(R.id.tvOfSeats)
    TextView tvOfSeats;
    @Bind(R.id.llSelectSeats)
    LinearLayout llSelectSeats;

    @Bind(R.id.coupon_tx)
    TextView couponTx;

    @Bind(R.id.ll_coupon)
    LinearLayout llCoupon;

    @Bind(R.id.confirm_txt)
    TextView confirmTxt;

    @Bind(R.id.finish)
    ImageView finish;

    @Bind(R.id.root)
    CardView root;

    @Bind(R.id.est_distance_txt)
    TextView estDistanceTxt;

    @Bind(R.id.car_image)
    ImageView carImage;

    @Bind(R.id.car_name)
    TextView carName;

    @Bind(R.id.promo_code)
    TextView promoCode;

    @Bind(R.id.image_layout)
    LinearLayout imageLayout;
    @Bind(R.id.llDropLayout)
    LinearLayout llDropLayout;
    @Bind(R.id.estimateHeaderText)
    TypeFaceGoogle estimateHeaderText;
    private ApiManagerNew apiManagerNew;
    private String TAG = "CheckOutActivity";
    private String SCRIPT = "";
    private SessionManager sessionManager;

    private ModelCheckOut modelCheckOut;

    private int height;
    private int width;
    /**
     * Raw confirm response returned to the caller as the SCRIPT extra in finalizeActivity. It is
     * set only by a successful confirm on the non-"2" path, and onFetchResultZero resets it to
     * empty.
     */
    private String CONFIRM_INTENT_RESULT = "";
    /**
     * Screen point where the circular reveal starts and where it shrinks back to on close. Both
     * default to 0 when the intent lacks the x or y extra.
     */
    int revealX, revealY;
    /**
     * Request code that lets onActivityResult recognise the coupon screen's reply.
     */
    private int COUPON_ACTIVITY = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound first because every later step touches them. The map callback requested
        // below runs only after onCreate returns, by which time the checkout has been parsed or
        // left null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_out);
        ButterKnife.bind(this);
        // Other screens can reach this instance through the static field; it is overwritten by
        // each new instance and cleared when this one is destroyed.
        activity = this;
        apiManagerNew = new ApiManagerNew(this, this);
        sessionManager = new SessionManager(this);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
        // Stretches the card to at least the full screen width in pixels. The same width later
        // sizes the map bounds in onMapReady.
        root.setMinimumWidth(width);

        MapFragment mapFragment = (MapFragment) getFragmentManager().
                findFragmentById(R.id.map_frag_checkout);
        mapFragment.getMapAsync(this);

        // OR-ing keeps the view's existing paint flags and adds strike-through, so this amount is
        // always drawn crossed out.
        estCutAmountTxt.setPaintFlags(estCutAmountTxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // getStringExtra replaces the empty default and gives null when the extra is absent. The
        // value is forwarded to the payment screen and decides how a confirmed booking closes.
        NAVIGATION = getIntent().getStringExtra("NAVIGATION");

        // Any failure in this block (no extras, unparsable JSON, a missing field while filling the
        // views) is logged and swallowed, so the screen still opens. modelCheckOut may then be
        // null, which the payment, coupon and map code check for.
        try {
            revealX = getIntent().getIntExtra("x", 0);
            revealY = getIntent().getIntExtra("y", 0);

            SCRIPT = getIntent().getExtras().getString("SCRIPT");
            // Prefixing "" turns a missing SCRIPT into the text null. Gson reads that as a null
            // model, and the next call then throws into the catch.
            modelCheckOut = SingletonGson.getInstance().fromJson("" + SCRIPT, ModelCheckOut.class);

            setDataToScreen(modelCheckOut);
            Log.d("pppp", "payment method id set by me : " + modelCheckOut.getData().getPayment_method_id());


        } catch (Exception e) {
            ApporioLog.logE("" + TAG, "Exception caught while getting intent " + e.getMessage());
        }

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unRevealActivity();
            }
        });

        confirmTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The payment method is set on the in-memory model only; the request carries
                    // just the checkout id.
                    modelCheckOut.getData().setPayment_method_id("1");

                    HashMap<String, String> map = new HashMap<>();
                    map.put("checkout", "" + modelCheckOut.getData().getId());

                    // onAPIRunningState, onFetchComplete and onFetchResultZero all switch on this
                    // same key to update the button, return the result and close. A null
                    // modelCheckOut makes this block throw, and the catch only logs it.
                    apiManagerNew._post("CONFIRM_BOOKING",
                            "https://www.booking.example/public/api/user/confirm",
                            map,
                            sessionManager);
                } catch (Exception e) {
                    ApporioLog.logE("" + TAG, "Exception caught while calling API " + e.getMessage());
                }

            }
        });
        paymentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (modelCheckOut == null) {
                    return;
                }

                // Passes the current method, card and checkout ids plus NAVIGATION. String
                // concatenation turns null ids into the text null.
                startActivity(new Intent(CheckOutActivity.this, PaymentOptions.class)
                        .putExtra("PAYMENT_OPTION_ID", "" + modelCheckOut.getData().getSelectedPaymentMethod().getId())
                        .putExtra("CREDIT_CARD_ID", "" + modelCheckOut.getData().getCard_id())
                        .putExtra("NAVIGATION", NAVIGATION)
                        .putExtra("CHECKOUT_ID", "" + modelCheckOut.getData().getId())
                );
                // Closes at once, without the reverse animation and without setting a result for
                // the caller.
                finish();
            }
        });

        llCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (modelCheckOut == null) {
                    return;
                }
                // The reply arrives in onActivityResult under COUPON_ACTIVITY.
                startActivityForResult(new Intent(CheckOutActivity.this, CouponActivity.class)
                        .putExtra("CHECKOUT_ID", "" + modelCheckOut.getData().getId()), COUPON_ACTIVITY);
            }
        });

        createView(savedInstanceState);

    }

    /* This Method will set all the values to views which we get in MODEL CHECKOUT*/

    private void setDataToScreen(final ModelCheckOut modelCheckOut) {
        // Also called with models from the coupon reply and the payment callbacks. Prefixing ""
        // turns each value into a string, so a null field shows as null. Rows are only hidden here
        // (drop) or only shown (seats), never switched back.
        pickUpLocationTxt.setText("" + modelCheckOut.getData().getPickup_location());
        if (!(modelCheckOut.getData().getDrop_location().equals("")))
            destinationTxt.setText("" + modelCheckOut.getData().getDrop_location());
        else {
            llDropLayout.setVisibility(View.GONE);
        }
        // The seat row appears only for service type id "5", but the seat count text is set for
        // every type.
        if (modelCheckOut.getData().getService_type_id().equals("5")) {
            llSelectSeats.setVisibility(View.VISIBLE);
        }
        tvOfSeats.setText(modelCheckOut.getData().getNumber_of_rider() + " " + getString(R.string.seat));
        estTimeTxt.setText("" + modelCheckOut.getData().getEstimate_driver_time());
        estDistanceTxt.setText("( " + modelCheckOut.getData().getEstimate_driver_distnace() + " )");
        carName.setText("" + modelCheckOut.getData().getVehicleTypeName());

        paymentTxt.setText("" + modelCheckOut.getData().getSelectedPaymentMethod().getName());
        estAmountTxt.setText("" + modelCheckOut.getData().getEstimate_bill());
        estCutAmountTxt.setText("" + modelCheckOut.getData().getDiscounted_amout());
        couponTx.setText("" + modelCheckOut.getData().getPromo_heading());
        promoCode.setText("" + modelCheckOut.getData().getPromo_code());
        estimateHeaderText.setText("" + modelCheckOut.getData().getEstimates_header_text());

        // Appends the vehicle image path from the model to a fixed base address and loads it
        // asynchronously into carImage.
        Glide.with(this).load("https://www.booking.example/public/" + modelCheckOut.getData().getVehicleTypeImage()).into(carImage);

        /* Reads the measured width and height of the image layout once it has been laid out*/
        ViewTreeObserver vto = imageLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so it runs once per
                // setDataToScreen call. Below API 16 only the older removal method exists.
                if (Build.VERSION.SDK_INT < 16) {
                    imageLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    imageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // The size is read inside the callback because the layout is not measured before
                // its first layout pass.
                int width = imageLayout.getMeasuredWidth();
                int height = imageLayout.getMeasuredHeight();
                setWidth(width, height);
            }
        });
    }

    private void setWidth(int width, int height) {
        // Only logs the map image address with the measured size appended; for example, 1080 by
        // 400 gives &size=1080x400. It reads the modelCheckOut field, not the model just drawn.
        ApporioLog.logD("" + TAG, "map image:  " + modelCheckOut.getData().getMap_image() + "&size=" + width + "x" + height);
    }

    /* Hides the card until it can be revealed with an animation, or shows it directly*/
    private void createView(Bundle savedInstanceState) {
        // The reveal runs only on a fresh start, on API 21 or later, and when the caller passed
        // both x and y. A recreated activity, or any other case, shows the card at once.
        if (savedInstanceState == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (getIntent().hasExtra("x") && getIntent().hasExtra("y")) {
                    // Hidden until the first layout so the card has a real size for the reveal
                    // radius. The listener then starts the reveal and removes itself, so it fires
                    // once.
                    root.setVisibility(View.INVISIBLE);
                    final ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
                    // If the observer is no longer alive, no listener is added and the card stays
                    // invisible.
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                revealActivity(revealX, revealY);
                                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    }
                } else {
                    root.setVisibility(View.VISIBLE);
                }

            } else {
                root.setVisibility(View.VISIBLE);
            }
        } else {
            root.setVisibility(View.VISIBLE);
        }
    }

    /* This method will animate the view*/
    protected void revealActivity(int x, int y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The radius is 10% past the card's longer side; for example, a 1080 by 600 card gives
            // 1188 px.
            float finalRadius = (float) (Math.max(root.getWidth(), root.getHeight()) * 1.1);

            // Grows from radius 0 at (x, y) over 400 ms, accelerating. The card is made visible
            // just before start so the animation can draw it.
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(root, x, y, 0, finalRadius);
            circularReveal.setDuration(400);
            circularReveal.setInterpolator(new AccelerateInterpolator());
            root.setVisibility(View.VISIBLE);
            circularReveal.start();
        } else {
            finish();
        }
    }

    /* This method will finish the activity with animation*/

    protected void unRevealActivity() {
        // Below API 21 the activity finishes without setting a result. Otherwise the same circle
        // shrinks back to the reveal point, and finalizeActivity runs only when it ends.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
        } else {
            float finalRadius = (float) (Math.max(root.getWidth(), root.getHeight()) * 1.1);
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                    root, revealX, revealY, finalRadius, 0);
            circularReveal.setDuration(400);
            circularReveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Keeps the card hidden once the circle reaches zero, so it does not reappear
                    // in full before the activity closes.
                    root.setVisibility(View.INVISIBLE);
                    finalizeActivity();
                }
            });
            circularReveal.start();
        }
    }

    /* This method will set data to Calling Activity*/
    private void finalizeActivity() {
        // The caller always gets RESULT_OK here. An empty SCRIPT extra means no confirm response
        // was kept.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SCRIPT", CONFIRM_INTENT_RESULT);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the reverse animation, so the result is set the same way as with the
        // close button.
        unRevealActivity();
    }

    String NAVIGATION = "";

    @Override
    public void onAPIRunningState(int state, String KEY) {

        try {
            switch (KEY) {

                case "CONFIRM_BOOKING":
                    // State 0 swaps the confirm label for a loading text; any other state restores
                    // the confirm label. Errors in this method are ignored.
                    if (state == 0) {
                        confirmTxt.setText(getResources().getString(R.string.loading));
                    } else {
                        confirmTxt.setText(getResources().getString(R.string.TRIAL_RIDE_CONFIRM_DIALOG_ACTIVITY__confirm));
                    }
                    break;

            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onFetchComplete(Object SCRIPTOBJ, String KEY) {

        try {
            switch (KEY) {

                // SET_PAYMENT_OPTION redraws the current model without replacing it and clears the
                // checkout flag in the session. SELECT_PAYMENT replaces the model with the parsed
                // response before redrawing.
                case "SET_PAYMENT_OPTION":
                    setDataToScreen(modelCheckOut);
                    sessionManager.setCheckoutboolean(false);
                    break;

                case "SELECT_PAYMENT":
                    modelCheckOut = SingletonGson.getInstance().fromJson("" + SCRIPTOBJ, ModelCheckOut.class);
                    setDataToScreen(modelCheckOut);
                    break;

                case "CONFIRM_BOOKING":

                    ModelConfirm modelConfirm = SingletonGson.getInstance().fromJson("" + SCRIPTOBJ, ModelConfirm.class);
                    // For NAVIGATION "2" the screen closes at once with the server message as a
                    // toast and sets no result. It also clears MainActivity's stops and closes the
                    // outstation checkout screen; a failure there, such as that static being null,
                    // is ignored.
                    if (NAVIGATION.equals("2")) {

                        Toast.makeText(this, "" + modelConfirm.getMessage(), Toast.LENGTH_SHORT).show();
                        finish();
                        try {
                            MainActivity.stopsJsonArray = null;

                            CheckOutOutStation.activity.finish();
                        } catch (Exception e) {

                        }
                    } else {
                        // Otherwise MainActivity's added stops are cleared and the count reset to
                        // zero. The raw response is kept so finalizeActivity hands it to the
                        // caller after the reverse animation.
                        MainActivity.add_location.getViewAdapter().notifyDataSetChanged();
                        MainActivity.add_location.removeAllViews();
                        MainActivity.totalStopsAdded = 0;
                        CONFIRM_INTENT_RESULT = "" + SCRIPTOBJ;
                        unRevealActivity();
                    }

                    break;
            }
        } catch (Exception e) {
            // Any parsing or handling failure shows its message in a Snackbar over the card and is
            // also logged.
            Snackbar.make(root, "" + e.getMessage(), Snackbar.LENGTH_SHORT).show();
            ApporioLog.logE("" + TAG, "Exception caught while Parsing" + e.getMessage());
        }
    }

    @Override
    public void onFetchResultZero(String SCRIPTOBJ, String KEY) {
        switch (KEY) {

            // A confirm with a zero result closes the screen with an empty SCRIPT, the same as
            // backing out.
            case "CONFIRM_BOOKING":
                CONFIRM_INTENT_RESULT = "";
                unRevealActivity();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any reply under this code is parsed whatever its resultCode; with no data the lookup
            // throws and is only logged. The parsed model redraws the views but does not replace
            // modelCheckOut, so confirm, payment and the map keep the earlier checkout.
            if (requestCode == COUPON_ACTIVITY) {
                final ModelCheckOut mModelCheckOut = SingletonGson.getInstance().fromJson("" + data.getExtras().getString("COUPON_RESPONSE"), ModelCheckOut.class);
                setDataToScreen(mModelCheckOut);
            }
        } catch (Exception e) {
            ApporioLog.logE("" + TAG, " " + e.getMessage());
        }
    }

    GoogleMap mymap;

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mymap = googleMap;
        // Without a checkout (its extra missing or unparsable) there is nothing to mark.
        if (modelCheckOut == null) {
            return;
        }

        // Coordinates arrive as strings and are parsed as degrees. Text that is not a number makes
        // parseDouble throw.
        LatLng pickup = (new LatLng(Double.parseDouble(modelCheckOut.getData().getPickup_latitude()),
                Double.parseDouble(modelCheckOut.getData().getPickup_longitude())));

        // An empty drop latitude or longitude gives a single pickup marker and an animated zoom to
        // level 12.2.
        if (modelCheckOut.getData().getDrop_latitude().equalsIgnoreCase("")
                || modelCheckOut.getData().getDrop_longitude().equalsIgnoreCase("")) {
            mymap.addMarker(new MarkerOptions()
                    .position(pickup));
            mymap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickup, 12.2f));

        } else {
            // Same coordinates as pickup above; two markers are added and the camera fits both
            // into the map: the screen's width, the layout's height, a fifth of it as margin.
            LatLng pick = (new LatLng(Double.parseDouble(modelCheckOut.getData().getPickup_latitude()),
                    Double.parseDouble(modelCheckOut.getData().getPickup_longitude())));

            LatLng drop = (new LatLng(Double.parseDouble(modelCheckOut.getData().getDrop_latitude()),
                    Double.parseDouble(modelCheckOut.getData().getDrop_longitude())));
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            //the include method will calculate the min and max bound.
            builder.include(pick);
            builder.include(drop);

            mymap.addMarker(new MarkerOptions()
                    .position(pick));
            mymap.addMarker(new MarkerOptions()
                    .position(drop));
            int mapHeight = getFragmentManager().findFragmentById(R.id.map_frag_checkout).getView().getLayoutParams().height;
            // For example, a 1080 px wide screen and a 600 px map layout fit both markers into
            // 1080 by 600 with 120 px padding. moveCamera jumps there without animation, unlike
            // the single-marker case.
            mymap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, mapHeight, mapHeight / 5));
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it still points here, so destroying an older instance does not
        // wipe a newer one that already set itself in onCreate.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

}
