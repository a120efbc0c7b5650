// Stand-in for Google Maps' GoogleMap (play-services-maps): keeps the camera, markers and polylines in memory
// (nothing is drawn). A camera move tells the move-started listener at once and the idle listener once the main
// looper runs, as a finished move would.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final float MIN_ZOOM = 2f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private float maxZoom = 21f;
    private boolean viewReady;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;

    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
        }
    };

    GoogleMap() {
    }

    /** The view of a map fragment: a plain area in a land colour. */
    static View newMapView(Context context) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(0xFFE8E4D8);
        return view;
    }

    /** Hands this map to the callback on the main thread once the fragment's view exists. */
    void whenReady(OnMapReadyCallback callback) {
        waitingCallbacks.add(callback);
        if (viewReady) {
            handOver();
        }
    }

    void setViewReady(boolean ready) {
        viewReady = ready;
        if (ready && !waitingCallbacks.isEmpty()) {
            handOver();
        }
    }

    private void handOver() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                while (!waitingCallbacks.isEmpty()) {
                    waitingCallbacks.remove(0).onMapReady(GoogleMap.this);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(MIN_ZOOM, Math.min(maxZoom, update.position.zoom));
        cameraPosition = new CameraPosition(update.position.target, zoom);
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        }
        mainHandler.removeCallbacks(idle);
        mainHandler.post(idle);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Nothing is drawn, so there is no my-location dot to show or hide. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /** The markers now on the map, for the host. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The polylines now on the map, for the host. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }
}
