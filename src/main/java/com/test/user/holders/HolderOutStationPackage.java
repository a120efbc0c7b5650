/*
 * A list row for one SingleBean option that shows its vehicle name, base fare, description and
 * image. A tap on the row sends its position, the code 1 and the option to the checkout screen.
 * Only taps on rootPackage are handled, and context is used only for image loading.
 */
package com.test.user.holders;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Position;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.activities.outstationsScreen.CheckOutOutStation;
import com.test.user.models.ModelOutStationDetails;

@Layout(R.layout.holder_outstation_package)
public class HolderOutStationPackage {
    ModelOutStationDetails.DataBean.SingleBean singleBean;
    @View(R.id.iv_car)
    ImageView iv_car;
    Context context;
    @View(R.id.tvVehiclePackage)
    TextView tvVehiclePackage;
    @View(R.id.tvPrice)
    TextView tvPrice;
    @View(R.id.tvDescription)
    TextView tvDescription;
    @Position
    int position;
    Activity activity;
    int SELECT_PACKAGE;

    public HolderOutStationPackage(Activity activity,Context context,ModelOutStationDetails.DataBean.SingleBean singleBean)
    {
        this.activity=activity;
        this.singleBean=singleBean;
        this.context=context;
    }

    @Resolve
    private void setdata()
    {
        // Joining with "" shows a null field as the text "null" instead of throwing.
        tvVehiclePackage.setText(""+singleBean.getVechile_name());
           tvPrice.setText(""+singleBean.getBase_fare());
        tvDescription.setText(""+singleBean.getVechile_description());
        // The image path is joined to a fixed public base before Glide loads it.
        Glide.with(context).load("https://www.ride-portal.example/public/"+singleBean.getVechile_image()).into(iv_car);
    }




    @Click(R.id.rootPackage)
    public void onClickRoot()
    {
        // The code is set to 1 on each tap, while the round holder uses 2. The tap does nothing
        // unless the hosting activity is a CheckOutOutStation.
        SELECT_PACKAGE=1;
        if (activity instanceof CheckOutOutStation)
        ((CheckOutOutStation) activity).onHolderSendData(position, SELECT_PACKAGE, singleBean);
    }

}
