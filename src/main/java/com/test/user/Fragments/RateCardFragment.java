/*
 * Shows one vehicle type's rate card: its image, name and description, then one row per price card
 * value. The constructor receives the vehicle type and stores it in the arguments as JSON.
 * onCreateView reads it back from there, so a recreated fragment shows the same card. Each row is
 * a HolderrateCard added to a PlaceHolderView, and each fills its three text views in setData.
 */
package com.test.user.Fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.sam.placer.PlaceHolderView;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.test.user.R;
import com.test.user.models.ModelPriceCard;
import com.test.user.utils.SingletonGson;

import de.hdodenhof.circleimageview.CircleImageView;

@SuppressLint("ValidFragment")
public class RateCardFragment extends Fragment {
    @Bind(R.id.car_image)
    CircleImageView carImage;
    @Bind(R.id.car_info)
    TextView carInfo;
    @Bind(R.id.car_type_name)
    TextView carTypeName;
    private ModelPriceCard.DataBean.VehicleTypeBean vehiclesBean;
    @Bind(R.id.place_holder) PlaceHolderView placeHolder;
    /**
     * The system uses this constructor when it recreates the fragment, as after the screen turns.
     * onCreateView then takes vehiclesBean from the arguments.
     */
    public RateCardFragment() {
    }

    /**
     * vehiclesBean must not be null, since onCreateView reads it without a check. It is kept in the
     * arguments too, so it is restored when the fragment is recreated.
     */
    @SuppressLint("ValidFragment")
    public RateCardFragment(ModelPriceCard.DataBean.VehicleTypeBean vehiclesBean) {
        this.vehiclesBean=vehiclesBean;
        Bundle arguments = new Bundle();
        // The same shared Gson instance reads this JSON back in onCreateView.
        arguments.putString("VEHICLE_TYPE", SingletonGson.getInstance().toJson(vehiclesBean));
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rate_card_fragment, container, false);
        ButterKnife.bind(this,rootView);
        // The value is always taken from the arguments, not from the field, so the VEHICLE_TYPE
        // argument set by the one-argument constructor must be present.
        vehiclesBean = SingletonGson.getInstance().fromJson(getArguments().getString("VEHICLE_TYPE"), ModelPriceCard.DataBean.VehicleTypeBean.class);
        // The image value is appended to a fixed public base URL, so it must be a relative path
        // such as a/b.png.
        Glide.with(this).load("https://www.taxi.example/public/"+vehiclesBean.getVehicleTypeImage()).into(carImage);
        // Concatenating with an empty string makes a null getter result show as the text null
        // instead of throwing.
        carTypeName.setText(""+vehiclesBean.getVehicleTypeName());
        carInfo.setText(""+vehiclesBean.getVehicleTypeDescription());
        // Rows are added in list order; an empty list leaves the placeholder with no rows.
        for (int i=0;i<vehiclesBean.getPrice_card_values().size();i++){
            placeHolder.addView(new HolderrateCard(vehiclesBean.getPrice_card_values().get(i)));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }
    @Layout(R.layout.rate_card_item)
    class HolderrateCard{
        @com.sam.placer.annotations.View(R.id.headline_text)
        TextView headlineText;
        @com.sam.placer.annotations.View(R.id.descriptive_txt)
        TextView descriptiveTxt;
        @com.sam.placer.annotations.View(R.id.value_txt)
        TextView valueTxt;
        ModelPriceCard.DataBean.VehicleTypeBean.PriceCardValuesBean priceCardValuesBean;
        public HolderrateCard(ModelPriceCard.DataBean.VehicleTypeBean.PriceCardValuesBean priceCardValuesBean){
            this.priceCardValuesBean=priceCardValuesBean;
        }
        @Resolve private void setData(){
            headlineText.setText(""+priceCardValuesBean.getPricing_parameter());
            descriptiveTxt.setText(""+priceCardValuesBean.getDescription());
            valueTxt.setText(""+priceCardValuesBean.getParameter_price());
        }
    }
}
