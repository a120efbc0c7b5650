/*
 * A list row that shows one drop-off text and reports its row position to the callback, once on
 * each bind and again when its cancel button is tapped. The activity, context and list view it
 * receives are stored but not read here.
 */
package com.test.user.holders;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.sam.placer.PlaceHolderView;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Position;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;

@Layout(R.layout.item_drop_layout)
public class HolderDropOff {
    String value;
    PlaceHolderView placeHolderView;
    /**
     * Filled in by the placeholder library with the row's index; each callback passes on the value
     * it has when it fires.
     */
    @Position private int position;
    callback callback;
    Activity activity;
    Context context;
    public interface callback {
        void setPostion(int postion);
        void setPostionCancel(int postionCancel);
    }

    @View(R.id.drop_off)
    private TextView drop_off;


    @View(R.id.ids)
    private TextView ids;

    public HolderDropOff(Activity activity, PlaceHolderView placeHolderView, String value, Context context, callback callback)
    {
        this.activity=activity;
        this.callback=callback;
        this.placeHolderView=placeHolderView;
        this.value=value;
        this.context=context;
    }


    @Click(R.id.cancel_drop)
    private void onClickCancel()
    {
        callback.setPostionCancel(position);

    }

    @Resolve
    private void onResolved()
    {
        // This fires on every bind, before the text is set, so a row that is bound again reports
        // its position again.
        callback.setPostion(position);
        drop_off.setText(value);

    }

}
