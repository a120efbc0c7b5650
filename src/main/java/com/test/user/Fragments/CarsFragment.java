package com.test.user.Fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sam.placer.PlaceHolderView;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.test.user.R;
import com.test.user.models.ModelViewServcesAndCars;
import com.google.gson.reflect.TypeToken;
import com.test.user.utils.CarSelectionInterface;
import com.test.user.utils.SingletonGson;

import java.util.List;

/**
 * One page of the booking panel: the vehicles of a service in a horizontal strip. Tapping one
 * marks it and tells the CarSelectionInterface its id.
 */
@SuppressLint("ValidFragment")
public class CarsFragment extends Fragment {

    private List<ModelViewServcesAndCars.DataBean.ServiceTypesBean.VehiclesBean> vehicles;
    private CarSelectionInterface carSelectionInterface;
    /**
     * Sent with a pick as its second value; empty for a service without packages.
     */
    private String packageId = "";
    private String selectedVehicleId = "";
    private PlaceHolderView placeholder;

    /**
     * The system uses this constructor when it recreates the fragment, as after the screen turns.
     * onCreate then takes the vehicles and package id from the saved state.
     */
    public CarsFragment() {
    }

    @SuppressLint("ValidFragment")
    public CarsFragment(List<ModelViewServcesAndCars.DataBean.ServiceTypesBean.VehiclesBean> vehicles, CarSelectionInterface carSelectionInterface) {
        this.vehicles = vehicles;
        this.carSelectionInterface = carSelectionInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the vehicles come back from the saved state, and the listener is
        // the activity, as MainActivity hands itself.
        if (vehicles == null && savedInstanceState != null) {
            vehicles = SingletonGson.getInstance().fromJson(savedInstanceState.getString("VEHICLES"), new TypeToken<List<ModelViewServcesAndCars.DataBean.ServiceTypesBean.VehiclesBean>>() {}.getType());
            packageId = savedInstanceState.getString("PACKAGE_ID");
            carSelectionInterface = (CarSelectionInterface) getActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("VEHICLES", SingletonGson.getInstance().toJson(vehicles));
        outState.putString("PACKAGE_ID", packageId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cars, container, false);
        placeholder = (PlaceHolderView) rootView.findViewById(R.id.placeholder);
        placeholder.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        showVehicles(vehicles, packageId);
        return rootView;
    }

    /**
     * Replaces the strip with these vehicles; before the view exists they are kept for it.
     */
    void showVehicles(List<ModelViewServcesAndCars.DataBean.ServiceTypesBean.VehiclesBean> vehicles, String packageId) {
        this.vehicles = vehicles;
        this.packageId = packageId;
        if (placeholder == null) {
            return;
        }
        placeholder.removeAllViews();
        for (int i = 0; i < vehicles.size(); i++) {
            placeholder.addView(new HolderCar(vehicles.get(i)));
        }
    }

    @Layout(R.layout.holder_car_item)
    class HolderCar {
        @com.sam.placer.annotations.View(R.id.car_name)
        TextView carName;
        private ModelViewServcesAndCars.DataBean.ServiceTypesBean.VehiclesBean vehicle;

        HolderCar(ModelViewServcesAndCars.DataBean.ServiceTypesBean.VehiclesBean vehicle) {
            this.vehicle = vehicle;
        }

        @Resolve
        private void setData() {
            boolean selected = selectedVehicleId.equals("" + vehicle.getId());
            carName.setText("" + vehicle.getVehicleTypeName());
            carName.setBackgroundResource(selected ? R.drawable.filled_corner_color_primary : R.drawable.black_corner_border);
            carName.setTextColor(Color.parseColor(selected ? "#333333" : "#bbbbbb"));
            carName.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }

        @Click(R.id.root)
        private void onCarClick() {
            selectedVehicleId = "" + vehicle.getId();
            placeholder.refresh();
            carSelectionInterface.onCarClick(selectedVehicleId, packageId);
        }
    }
}
