// Stand-in for Google Maps' MapFragment (play-services-maps): the framework-Fragment twin of SupportMapFragment,
// a plain map-coloured area whose GoogleMap keeps camera, markers and polylines without drawing them.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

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
