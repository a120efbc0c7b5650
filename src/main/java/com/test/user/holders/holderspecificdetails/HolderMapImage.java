/*
 * Loads a static map picture into one ImageView when the holder is resolved. The stored URL must
 * already carry a query string, because setData appends "&size=600x250", asking for a 600 by 250
 * pixel image.
 */
package com.test.user.holders.holderspecificdetails;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;

@Layout(R.layout.holder_map_image)
public class HolderMapImage {

    private final String TAG = "HolderMapImagev";
    private Context context;
    private String mapImage = "";
    @View(R.id.map_mage)
    ImageView map_mage;
    private Activity activity;

    public HolderMapImage(Context context, Activity activity, String map_image) {
        this.context = context;
        this.mapImage = map_image;
        this.activity = activity;
    }

    @Resolve
    private void setData() {
        Glide
                .with(context)
                .load(mapImage + "&size=600x250")
                .into(map_mage);
    }

}
