/*
 * Connects a TrackingActivity's view fields to the views of its inflated layout, and later lets go
 * of them. bind looks up each of twenty-five views by resource id in source, casts it to the type
 * of the matching field and stores it on target. unbind sets the same twenty-five fields back to
 * null. bind has to run after the layout is set and before the activity reads any of these fields.
 * After unbind, every one of them is null again.
 */
package com.test.user.activities;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.test.user.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Generic over subclasses of TrackingActivity, so one binder serves them all. It assigns the
 * activity's package-private fields directly, which works only because both classes share this
 * package. ButterKnife.bind in the activity's onCreate is what reaches this class.
 */
public class TrackingActivity$$ViewBinder<T extends TrackingActivity> implements ButterKnife.ViewBinder<T> {
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // Scratch reference reused by every lookup; only the typed fields on target keep the
        // views.
        View view;
        // The layout id and the field name differ here. Only R.id.ETA_card decides which view
        // lands in eta_card; the quoted name just labels the field in errors.
        view = (View) finder.findRequiredView(source, R.id.ETA_card, "field 'eta_card'");
        target.eta_card = (CardView) finder.castView(view, R.id.ETA_card, "field 'eta_card'");
        view = (View) finder.findRequiredView(source, R.id.eta_after_ride_accepts, "field 'etaAfterRideAccept'");
        target.etaAfterRideAccept = (TextView) finder.castView(view, R.id.eta_after_ride_accepts, "field 'etaAfterRideAccept'");
        view = (View) finder.findRequiredView(source, R.id.location_color, "field 'locationColor'");
        target.locationColor = (ImageView) finder.castView(view, R.id.location_color, "field 'locationColor'");
        view = (View) finder.findRequiredView(source, R.id.location_name, "field 'locationName'");
        target.locationName = (TextView) finder.castView(view, R.id.location_name, "field 'locationName'");
        view = (View) finder.findRequiredView(source, R.id.location_edit_icon, "field 'locationEditIcon'");
        target.locationEditIcon = (ImageView) finder.castView(view, R.id.location_edit_icon, "field 'locationEditIcon'");
        view = (View) finder.findRequiredView(source, R.id.driver_image, "field 'driverImage'");
        // The cast to CircleImageView, a library subclass of ImageView, means the layout must
        // declare driver_image with that class, or binding fails at this line.
        target.driverImage = (CircleImageView) finder.castView(view, R.id.driver_image, "field 'driverImage'");
        view = (View) finder.findRequiredView(source, R.id.driver_name, "field 'driverName'");
        target.driverName = (TextView) finder.castView(view, R.id.driver_name, "field 'driverName'");
        view = (View) finder.findRequiredView(source, R.id.car_model_and_make, "field 'carModelAndMake'");
        target.carModelAndMake = (TextView) finder.castView(view, R.id.car_model_and_make, "field 'carModelAndMake'");
        view = (View) finder.findRequiredView(source, R.id.ratingBar, "field 'ratingBar'");
        target.ratingBar = (RatingBar) finder.castView(view, R.id.ratingBar, "field 'ratingBar'");
        view = (View) finder.findRequiredView(source, R.id.rating_text, "field 'ratingText'");
        target.ratingText = (TextView) finder.castView(view, R.id.rating_text, "field 'ratingText'");
        view = (View) finder.findRequiredView(source, R.id.veicle_nuber_text, "field 'veicleNuberText'");
        target.veicleNuberText = (TextView) finder.castView(view, R.id.veicle_nuber_text, "field 'veicleNuberText'");
        view = (View) finder.findRequiredView(source, R.id.payment_method_name, "field 'paymentMethodName'");
        target.paymentMethodName = (TextView) finder.castView(view, R.id.payment_method_name, "field 'paymentMethodName'");
        view = (View) finder.findRequiredView(source, R.id.cancel_ride, "field 'cancelRide'");
        target.cancelRide = (FrameLayout) finder.castView(view, R.id.cancel_ride, "field 'cancelRide'");
        view = (View) finder.findRequiredView(source, R.id.slider_image, "field 'sliderImage'");
        target.sliderImage = (ImageView) finder.castView(view, R.id.slider_image, "field 'sliderImage'");
        view = (View) finder.findRequiredView(source, R.id.layout_sliing_button, "field 'layoutSliingButton'");
        target.layoutSliingButton = (CardView) finder.castView(view, R.id.layout_sliing_button, "field 'layoutSliingButton'");
        view = (View) finder.findRequiredView(source, R.id.bottom_layout, "field 'bottomLayout'");
        target.bottomLayout = (FrameLayout) finder.castView(view, R.id.bottom_layout, "field 'bottomLayout'");
        // root is bound like the rest because the activity anchors its Snackbar messages to it.
        view = (View) finder.findRequiredView(source, R.id.root, "field 'root'");
        target.root = (FrameLayout) finder.castView(view, R.id.root, "field 'root'");
        view = (View) finder.findRequiredView(source, R.id.riding_text, "field 'ridingText'");
        target.ridingText = (TextView) finder.castView(view, R.id.riding_text, "field 'ridingText'");
        view = (View) finder.findRequiredView(source, R.id.call_btn, "field 'callBtn'");
        target.callBtn = (FrameLayout) finder.castView(view, R.id.call_btn, "field 'callBtn'");
        view = (View) finder.findRequiredView(source, R.id.btn_share, "field 'btnShare'");
        target.btnShare = (FrameLayout) finder.castView(view, R.id.btn_share, "field 'btnShare'");
        view = (View) finder.findRequiredView(source, R.id.service_and_car_type_text, "field 'serviceAndCarTypeText'");
        target.serviceAndCarTypeText = (TextView) finder.castView(view, R.id.service_and_car_type_text, "field 'serviceAndCarTypeText'");
        view = (View) finder.findRequiredView(source, R.id.destination_btn, "field 'destinationBtn'");
        target.destinationBtn = (CardView) finder.castView(view, R.id.destination_btn, "field 'destinationBtn'");
        view = (View) finder.findRequiredView(source, R.id.sos_btn, "field 'sosBtn'");
        target.sosBtn = (CardView) finder.castView(view, R.id.sos_btn, "field 'sosBtn'");
        view = (View) finder.findRequiredView(source, R.id.chat_btn, "field 'chatBtn'");
        target.chatBtn = (FrameLayout) finder.castView(view, R.id.chat_btn, "field 'chatBtn'");
        view = (View) finder.findRequiredView(source, R.id.gps_tracking_btn, "field 'gps_tracking_btn'");
        target.gps_tracking_btn = (CardView) finder.castView(view, R.id.gps_tracking_btn, "field 'gps_tracking_btn'");
    }

    /**
     * Nulls exactly the fields that bind set, in the same order, so the activity no longer holds
     * views of a layout it is done with. It does not check whether bind ran first; the fields are
     * overwritten with null either way.
     */
    public void unbind(T target) {
        target.eta_card = null;
        target.etaAfterRideAccept = null;
        target.locationColor = null;
        target.locationName = null;
        target.locationEditIcon = null;
        target.driverImage = null;
        target.driverName = null;
        target.carModelAndMake = null;
        target.ratingBar = null;
        target.ratingText = null;
        target.veicleNuberText = null;
        target.paymentMethodName = null;
        target.cancelRide = null;
        target.sliderImage = null;
        target.layoutSliingButton = null;
        target.bottomLayout = null;
        target.root = null;
        target.ridingText = null;
        target.callBtn = null;
        target.btnShare = null;
        target.serviceAndCarTypeText = null;
        target.destinationBtn = null;
        target.sosBtn = null;
        target.chatBtn = null;
        target.gps_tracking_btn = null;
    }
}
