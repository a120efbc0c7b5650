package com.test.user.holders;

import com.sam.placer.annotations.Layout;
import com.test.user.R;

/**
 * A list row that shows the holderheader layout, with no data or actions.
 */
@Layout(R.layout.holderheader)
public class HolderHeader {
    public HolderHeader()
    {


    }
}
