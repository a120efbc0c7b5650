/*
 * An item for PlaceHolderView: the annotations bind the layout and its four text views, and the
 * library calls the @Resolve method once those views exist. That method copies the four strings
 * from the bean passed to the constructor.
 */
package com.test.user.holders;

import android.content.Context;
import android.widget.TextView;

import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.models.ModelFare;

/**
 * First card of the receipt: the fare, a line under it, and the pickup and drop addresses.
 */
@Layout(R.layout.holder_ride_fare_info)
public class HolderRideFareInfo {
    @View(R.id.highlighted_text)
    TextView highlightedText;
    @View(R.id.small_text)
    TextView smallText;
    @View(R.id.pick_text)
    TextView pickText;
    @View(R.id.drop_text)
    TextView dropText;

    private ModelFare.DataBeanX.HolderRideInfoBean data;

    public HolderRideFareInfo(Context context, ModelFare.DataBeanX.HolderRideInfoBean data) {
        this.data = data;
    }

    @Resolve
    private void setData() {
        // Concatenating with "" turns a missing field into the text "null", which the view then
        // shows.
        highlightedText.setText("" + data.getHighlighted_text());
        smallText.setText("" + data.getSmall_text());
        pickText.setText("" + data.getPick_text());
        dropText.setText("" + data.getDrop_text());
    }
}
