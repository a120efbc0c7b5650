/*
 * The listener field is shared by executeService and the listener it registers, and either of them
 * clears it after removing updates. Nothing in the class retries after a permission request, so
 * once permission is granted the caller has to call executeService again. Updates are delivered
 * through the main looper.
 */
package com.test.user.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

/**
 * Finds the device's location with the platform LocationManager. executeService hands the
 * listener the last known fix when there is one, else the next update from the GPS or network
 * provider. With continuous true every later update follows; with false the updates stop after
 * the first location. A new executeService replaces the previous listener. Without a location
 * permission it asks for one (when started from an Activity) and reports nothing.
 */
public class SamLocationRequestService {

    public interface SamLocationListener {
        void onLocationUpdate(Location location);
    }

    private static final String TAG = "SamLocationRequest";
    /**
     * Request code handed to requestPermissions, so that the Activity's permission result callback
     * can tell this request apart from others.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 321;
    private Context context;
    private boolean continuous;
    private LocationManager locationManager;
    /**
     * The listener currently registered with locationManager, or null when none is.
     */
    private LocationListener locationListener;

    public SamLocationRequestService(Context context, boolean continuous) {
        this.context = context;
        this.continuous = continuous;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public void executeService(final SamLocationListener samLocationListener) {
        // Removing the old listener first keeps at most one registered per instance, so repeated
        // calls don't stack callbacks.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        // Either permission is enough, and the method only stops when both are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ApporioLog.logE(TAG, "No location permission");
            if (context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            }
            return;
        }
        // Enabled providers only, narrowed to GPS and network. If neither is enabled the list is
        // empty and nothing is registered, so no callback comes unless a last fix was found.
        List<String> providers = locationManager.getProviders(true);
        providers.retainAll(Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER));
        Location last = null;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the newest fix by timestamp: for example, a GPS fix with time 1000 ms wins
            // over a network fix with time 900 ms.
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last != null) {
            samLocationListener.onLocationUpdate(last);
            // A one-shot request ends here when a cached fix existed, so no updates are
            // registered.
            if (!continuous) {
                return;
            }
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // With both providers registered, the first location from either one removes this
                // listener from both of them before it is reported.
                if (!continuous) {
                    locationManager.removeUpdates(this);
                    locationListener = null;
                }
                samLocationListener.onLocationUpdate(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : providers) {
            // One update each 1000 ms with no minimum distance, delivered on the main looper even
            // when executeService runs on another thread.
            locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
        }
    }
}
