/*
 * Binds one entry of a past-rides list. It shows or hides the map image, pickup line and drop line
 * from the data bean's flags, then fills the texts, the value colour and the circular image.
 * Tapping the row opens trip details for that booking. The entry built with IS_LAST set tells the
 * listener the end of the list was reached. Any exception while filling is caught and logged, so a
 * bad field can leave the entry only partly filled.
 */
package com.test.user.holders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.activities.SpecificTripDetailsActivity;
import com.test.user.models.ModelFragmentPastRides;
import com.test.user.utils.ApporioLog;

@Layout(R.layout.holder_past_ride_layout)
public class HolderPastRides {
    @View(R.id.highlighted_text)
    TextView highlightedText;

    @View(R.id.hightlighted_right_text)
    TextView hightlightedRightText;

    @View(R.id.highlighted_small_text)
    TextView highlightedSmallText;

    @View(R.id.circular_image)
    ImageView circularImage;

    @View(R.id.map_image)
    ImageView mapImage;

    @View(R.id.pick_text)
    TextView pickText;

    @View(R.id.drop_text)
    TextView dropText;
    @View(R.id.value_text)
    TextView valueText;

    @View(R.id.iv_red_icon)
    ImageView iv_red_icon;
    @View(R.id.iv_ham_burger_icon)
    ImageView iv_ham_burger_icon;


    private Context context;
    ModelFragmentPastRides.DataBean mData;
    private OnBottomReachedListener onBottomReachedListener;
    /**
     * Set only through the constructor; the caller passes true for the entry it builds last.
     */
    private Boolean IS_LAST=false;

    public HolderPastRides(Context context, ModelFragmentPastRides.DataBean dataBean, boolean IS_LAST, OnBottomReachedListener bottomReachedListener) {
        this.context = context;
        this.mData = dataBean;
        this.IS_LAST = IS_LAST;
        this.onBottomReachedListener = bottomReachedListener;
    }

    @Resolve
    private void SetDataAccordingly() {
        // Order matters: visibility is set first, then data, then the bottom callback, so an
        // exception in either step also skips onBottomReached.
        try {
            setVisibility();
            setData();
            // the last item signals that the list end was reached
            if (IS_LAST)
            {
                onBottomReachedListener.onBottomReached();
            }
        }
        catch (Exception e)
        {
            ApporioLog.logE("HolderActiveRide",""+e.getMessage());
        }
    }

    @Click(R.id.root)
    public void setRootClick() {
        // The booking id goes out as a string extra under "BOOKING_ID"; the "" + concatenation
        // turns a null id into the text "null" rather than failing.
        context.startActivity(new Intent(context , SpecificTripDetailsActivity.class)
                .putExtra("BOOKING_ID",""+mData.getBooking_id()));
    }

    /**
     * Each of the three flags maps to VISIBLE or GONE, and GONE also removes the view's space from
     * the layout.
     */
    private void setVisibility() throws Exception {
        if (mData.isMap_image_visibility()){
            mapImage.setVisibility(android.view.View.VISIBLE);
        }
        else{
            mapImage.setVisibility(android.view.View.GONE);
        }


        if (mData.isDrop_visibility()){
            dropText.setVisibility(android.view.View.VISIBLE);
        }
        else{
            dropText.setVisibility(android.view.View.GONE);
        }


        if (mData.isPick_visibility()){
            pickText.setVisibility(android.view.View.VISIBLE);
        }
        else{
            pickText.setVisibility(android.view.View.GONE);
        }
    }

    private void setData() throws Exception {
        // Each "" + concatenation turns a null bean field into the literal text "null" instead of
        // throwing.
        highlightedText.setText(""+mData.getHighlighted_text());
        highlightedSmallText.setText(""+mData.getHighlighted_small_text());
        pickText.setText(""+mData.getPick_text());
        dropText.setText(""+mData.getDrop_location());
        valueText.setText(""+mData.getValue_text());
        // The bean holds hex digits without the '#': "FF0000" becomes "#FF0000". Anything
        // Color.parseColor rejects throws, and the catch in SetDataAccordingly then skips the
        // status text and the image.
        valueText.setTextColor(Color.parseColor("#"+mData.getValue_text_color()));
        hightlightedRightText.setText(""+mData.getStatus_text());
        // The bean holds only a path, which is appended to the fixed server base before Glide
        // loads it.
        Glide.with(context).load("https://www.rideapp.example/public/"+mData.getCircular_image()).into(circularImage);
    }

    /**
     * Implemented by the list owner, which is called when the entry flagged as last has been
     * bound.
     */
    public interface OnBottomReachedListener {

        void onBottomReached();
    }
}
