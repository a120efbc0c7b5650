/*
 * Fills the pickup and drop address lines of a trip card from one data bean when the holder is
 * resolved, and hides either line whose visibility flag is false.
 */
package com.test.user.holders.holderspecificdetails;

import android.widget.TextView;

import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.models.ModelSpecificTripDetails;

@Layout(R.layout.holder_pickdrop_layout)
public class HolderPickDropLocation {

    private ModelSpecificTripDetails.DataBeanXXXXXX.HolderPickdropLocationBean.DataBeanXX mData;
    @View(R.id.pick_address_txt)
    TextView pickAddressTxt;
    @View(R.id.drop_address_txt)
    TextView dropAddressTxt;

    public HolderPickDropLocation(ModelSpecificTripDetails.
                                          DataBeanXXXXXX.HolderPickdropLocationBean.DataBeanXX data) {
        this.mData = data;
    }

    @Resolve
    private void setData() {
        // Two leading spaces pad each address; a null address shows as "  null" through string
        // concatenation.
        pickAddressTxt.setText("  " + mData.getPick_text());
        dropAddressTxt.setText("  " + mData.getDrop_text());

        // The two flags are checked independently, so a trip can show only its pickup line; GONE
        // also frees the hidden line's space.
        if (mData.isDrop_text_visibility()) {
            dropAddressTxt.setVisibility(android.view.View.VISIBLE);
        } else {
            dropAddressTxt.setVisibility(android.view.View.GONE);
        }
        if (mData.isPick_text_visibility()) {
            pickAddressTxt.setVisibility(android.view.View.VISIBLE);
        } else {
            pickAddressTxt.setVisibility(android.view.View.GONE);
        }
    }
}
