/*
 * Row for one active ride in a PlaceHolderView list, filled from a ride data bean when the row is
 * resolved. Resolving first shows or hides the driver block, pickup and drop text from the bean's
 * flags, then writes the texts, colours, driver photo and rating. Both steps run inside one try
 * block, so the first exception stops all later fields from being set and is only logged. Tapping
 * the row opens trip details for that booking.
 */
package com.test.user.holders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.activities.SpecificTripDetailsActivity;
import com.test.user.models.ModelFragmentActiveRideds;
import com.test.user.utils.ApporioLog;

import de.hdodenhof.circleimageview.CircleImageView;

@Layout(R.layout.holder_active_ride)
public class HolderActiveRide {
    @View(R.id.driver_image)
    CircleImageView driverImage;
    @View(R.id.driver_name)TextView driverName;
    private ModelFragmentActiveRideds.DataBean mData;
    @View(R.id.drop_address_txt)TextView dropAddressTxt;
    @View(R.id.pick_address_txt)
    TextView pickAddressTxt;
    @View(R.id.status_text)TextView statusText;
    @View(R.id.driver_layout)LinearLayout driverLayout;
    @View(R.id.ratingBar)RatingBar ratingBar;@View(R.id.highlighted_text)TextView highlightedText;
    @View(R.id.small_text) TextView smallText;
    @View(R.id.value_text)TextView valueText;
   @View(R.id.rating_text)TextView ratingText;
    private Context context;
    public HolderActiveRide(Context context, ModelFragmentActiveRideds.DataBean dataBean) {
        this.context=context;
        mData=dataBean;
    }
    @Click(R.id.rootLayout)
    public void setRootClick(){
        // The booking id is passed as a string extra; concatenating with an empty string turns a
        // null id into the text null.
        context.startActivity(new Intent(context,SpecificTripDetailsActivity.class).putExtra("BOOKING_ID",""+mData.getBooking_id()));
    }
    @Resolve
    private void SetDataAccordingly(){
        try {
           setVisibility();
           setData(); }
        catch (Exception e){ApporioLog.logE("HolderActiveRide",""+e.getMessage()); }}
    private void setVisibility() throws Exception {
        if(mData.isDriver_block_visibility()){
        driverLayout.setVisibility(android.view.View.VISIBLE); }
        else{
        driverLayout.setVisibility(android.view.View.GONE); }
        if(mData.isDrop_visibility()){
        dropAddressTxt.setVisibility(android.view.View.VISIBLE); }
        else{
        dropAddressTxt.setVisibility(android.view.View.GONE); }
        if(mData.isPick_visibility()){
        pickAddressTxt.setVisibility(android.view.View.VISIBLE); }
        else{
        pickAddressTxt.setVisibility(android.view.View.GONE); }}
    private void setData() throws Exception {
        highlightedText.setText(""+mData.getHighlighted_text());
        smallText.setText(""+mData.getSmall_text());
        valueText.setText(""+mData.getValue_text());
        // Colours arrive without the hash sign, so it is prefixed; a missing or malformed value
        // makes parseColor throw, which skips the remaining fields.
        valueText.setTextColor(Color.parseColor("#"+mData.getValue_color()));
        pickAddressTxt.setText(""+mData.getPick_text());
        dropAddressTxt.setText(""+mData.getDrop_location());
        statusText.setText(""+mData.getStatus_text());
        statusText.setTextColor(Color.parseColor("#"+mData.getStatus_color()));
        // The driver image is a path relative to the server's public folder, joined onto the fixed
        // base address.
        Glide.with(context)
                .load("https://www.taxi.example/public/"+mData.getDriver_image())
                .into(driverImage);
        driverName.setText(""+mData.getDriver_name());
        // The rating is parsed from its string form, so a value of 4.5 sets the bar to 4.5, while
        // a null rating becomes the text null and throws here.
        ratingBar.setRating(Float.parseFloat(""+mData.getDriver_rating()));
        ratingText.setText(""+mData.getDriver_rating())
        ;}}
