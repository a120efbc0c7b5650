package com.test.user.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.test.user.R;
import com.test.user.models.ModelDrivers;

import java.util.ArrayList;

/**
 * Panel animations, the keyboard, and the driver markers on the map.
 */
public class MapUtils {

    private static final int DURATION = 300;

    /**
     * Driver ids and their markers, at the same index in both lists.
     */
    public static class Markerbank {
        public static ArrayList<String> driver_id_data = new ArrayList<>();
        public static ArrayList<Marker> markers_data = new ArrayList<>();
        /**
         * The map the markers are on.
         */
        static GoogleMap map;
    }

    /**
     * Moves the view up by -offset pixels, e.g. -800 takes a panel off the top of the screen.
     */
    public static void slideToTop(View view, int offset) {
        view.animate().translationY(offset).setDuration(DURATION);
    }

    /**
     * Moves the view down by its own height, off the bottom of the screen.
     */
    public static void slideiewToBottom(View view) {
        slideiewToBottom(view, view.getHeight());
    }

    /**
     * Moves the view down by distance pixels.
     */
    public static void slideiewToBottom(View view, int distance) {
        view.animate().translationY(distance).setDuration(DURATION);
    }

    public static void showViewtooriginalPosition(View view) {
        view.animate().translationY(0).setDuration(DURATION);
    }

    /**
     * Grows or shrinks the view's height to height pixels; 0 collapses it.
     */
    public static void animateHeightOfLayout(int height, final View view) {
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), height).setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (int) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(View view, Context context) {
        view.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows one car per driver: a known driver's marker moves to the new position, a new driver
     * gets a marker, and the markers of drivers no longer listed are removed.
     */
    public static void setMarker(ModelDrivers modelDrivers, GoogleMap googleMap) {
        if (Markerbank.map != googleMap) {
            // The markers are on an earlier home screen's map, not on this one.
            Markerbank.driver_id_data.clear();
            Markerbank.markers_data.clear();
            Markerbank.map = googleMap;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (ModelDrivers.DataBean driver : modelDrivers.getData()) {
            String id = "" + driver.getId();
            LatLng position = new LatLng(Double.parseDouble("" + driver.getLatitude()), Double.parseDouble("" + driver.getLongitude()));
            ids.add(id);
            int index = Markerbank.driver_id_data.indexOf(id);
            if (index >= 0) {
                Markerbank.markers_data.get(index).setPosition(position);
            } else {
                Markerbank.driver_id_data.add(id);
                Markerbank.markers_data.add(googleMap.addMarker(new MarkerOptions().position(position).flat(true)
                        .anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_car))));
            }
        }
        for (int i = Markerbank.driver_id_data.size() - 1; i >= 0; i--) {
            if (!ids.contains(Markerbank.driver_id_data.get(i))) {
                Markerbank.markers_data.remove(i).remove();
                Markerbank.driver_id_data.remove(i);
            }
        }
    }

    /**
     * Glides the marker from where it is to the new position and turns it to bearing degrees.
     */
    public static void animateMarker(final LatLng to, GoogleMap googleMap, final Marker marker, float bearing) {
        final LatLng from = marker.getPosition();
        marker.setRotation(bearing);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                marker.setPosition(new LatLng(from.latitude + (to.latitude - from.latitude) * t,
                        from.longitude + (to.longitude - from.longitude) * t));
            }
        });
        animator.start();
    }
}
