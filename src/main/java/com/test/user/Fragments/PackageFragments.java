package com.test.user.Fragments;

import android.annotation.SuppressLint;

import com.test.user.models.ModelViewServcesAndCars;
import com.test.user.utils.CarSelectionInterface;

import java.util.List;

/**
 * A booking-panel page for a service sold in packages (rental, transfer): the vehicles of the
 * chosen package, the first one until another is chosen. A pick sends the package id with the
 * vehicle id.
 */
@SuppressLint("ValidFragment")
public class PackageFragments extends CarsFragment {

    /**
     * Index of the shown package in the service's package list.
     */
    public int SELECTED_PACKAGE_POSITION = 0;

    /**
     * The system uses this constructor when it recreates the fragment; CarsFragment restores the
     * shown package's vehicles.
     */
    public PackageFragments() {
    }

    @SuppressLint("ValidFragment")
    public PackageFragments(List<ModelViewServcesAndCars.DataBean.ServiceTypesBean.PackageBean> packages, int position, CarSelectionInterface carSelectionInterface) {
        super(packages.get(0).getVehicles(), carSelectionInterface);
        showVehicles(packages.get(0).getVehicles(), "" + packages.get(0).getId());
    }

    public void setDataInsidePlaceHolder(ModelViewServcesAndCars.DataBean.ServiceTypesBean.PackageBean packageBean, int position) {
        SELECTED_PACKAGE_POSITION = position;
        showVehicles(packageBean.getVehicles(), "" + packageBean.getId());
    }
}
