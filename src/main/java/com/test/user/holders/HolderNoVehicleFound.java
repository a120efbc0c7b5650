package com.test.user.holders;

import com.sam.placer.annotations.Layout;
import com.test.user.R;

/**
 * A list row with no data that shows the no-vehicle-found layout.
 */
@Layout(R.layout.holder_no_vehicle_found)
public class HolderNoVehicleFound {
    public HolderNoVehicleFound()
    {

    }



}
