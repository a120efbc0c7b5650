/*
 * Binds one selectable chip in a rental package list. The selected package id lives in the static
 * HolderCars.SELECTED_RENTAL_PACKAGE, which every chip reads while binding. Clicking an unselected
 * chip writes its id there, refreshes the whole PlaceHolderView so every chip restyles, and then
 * tells the listener which package and position were chosen.
 */
package com.test.user.holders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.sam.placer.PlaceHolderView;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Position;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.models.ModelViewServcesAndCars;

@Layout(R.layout.holder_package_item)
public class HolderRentalPackageItem {
    @View(R.id.package_name)
    TextView packageN;
    @Position
    private int mPosition;

    private ModelViewServcesAndCars.DataBean.ServiceTypesBean.PackageBean data;
    private PlaceHolderView mPlaceHolderView;
    private PackageRentalSelected packageSelected;

    private Context context;

    public HolderRentalPackageItem(Context context, ModelViewServcesAndCars.DataBean.ServiceTypesBean.PackageBean packageBean, PlaceHolderView placeHolderView, PackageRentalSelected packageSelected) {
        this.context = context;
        this.data = packageBean;
        this.mPlaceHolderView = placeHolderView;
        this.packageSelected = packageSelected;

    }

    @Resolve
    private void setdata() {
        packageN.setText("" + data.getName());
        // Example: with SELECTED_RENTAL_PACKAGE 5, the chip with id 5 gets the filled background
        // and bold #333333 text, while every other chip gets the bordered background and normal
        // #bbbbbb text.
        if (HolderCars.SELECTED_RENTAL_PACKAGE == data.getId()) {
            packageN.setBackground(context.getResources().getDrawable(R.drawable.filled_corner_color_primary));
            packageN.setTextColor(Color.parseColor("#333333"));
            packageN.setTypeface(null, Typeface.BOLD);
        }
        else {
            packageN.setBackground(context.getResources().getDrawable(R.drawable.black_corner_border));
            packageN.setTextColor(Color.parseColor("#bbbbbb"));
            packageN.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Click(R.id.root)
    private void onRootClick() {

        // Clicking the chip that is already selected does nothing: no refresh and no callback.
        if (HolderCars.SELECTED_RENTAL_PACKAGE != data.getId())
        {
            // The static is set before refresh so the chips that rebind read the new selection.
            // The listener is called last, once the styles are updated.
            HolderCars.SELECTED_RENTAL_PACKAGE = data.getId();
            mPlaceHolderView.refresh();
            packageSelected.onRentalPackageSelected(data,mPosition);
        }
    }

    public interface PackageRentalSelected {
        void onRentalPackageSelected(ModelViewServcesAndCars.DataBean.ServiceTypesBean.PackageBean packageBean, int position);
    }
}
