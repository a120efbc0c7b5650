// Stand-in for Google Maps' SupportMapFragment (play-services-maps): a support-library Fragment whose view is a
// plain map-coloured area and whose GoogleMap keeps camera, markers and polylines without drawing them.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return GoogleMap.newMapView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map.setViewReady(true);
    }

    @Override
    public void onDestroyView() {
        map.setViewReady(false);
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.whenReady(callback);
    }
}
