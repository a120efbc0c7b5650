/*
 * Binds one row of a payment-method list shown inside a dialog. Each row shows the method's icon
 * and name, and only the row at position 0 keeps the heading. Tapping a row reports its position
 * to the listener and then dismisses the dialog. An exception while filling is logged and leaves
 * the row partly filled.
 */
package com.test.user.holders;

import android.app.Dialog;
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
import com.test.user.models.ModelFare;
import com.test.user.utils.ApporioLog;

@Layout(R.layout.holder_textview)
public class HolderPaymentMethods {
    private final String TAG = "HolderPaymentMethods";
    private ModelFare.DataBeanX.HolderBottomButtonBean.PaymentDataBean mData;

    @View(R.id.image)
    ImageView image;
    @View(R.id.text)
    TextView text;
    @View(R.id.heading)
    TextView heading;
    /**
     * Filled in by the list, and used both to decide whether the heading shows and as the value
     * reported on click.
     */
    @Position
    int mPosition;
    private Context context;
    private Dialog dialog;
    private PaymentSelectionListener paymentSelectionListener;

    public HolderPaymentMethods(Context context, ModelFare.DataBeanX.HolderBottomButtonBean.PaymentDataBean paymentDataBean, Dialog dialog, PaymentSelectionListener paymentSelectionListener) {
        this.mData = paymentDataBean;
        this.context = context;
        this.dialog = dialog;
        this.paymentSelectionListener = paymentSelectionListener;
    }

    @Resolve
    private void setData() {
        try {
            // only the first item shows the heading
            if (mPosition != 0)
                heading.setVisibility(android.view.View.GONE);
            // Unlike the other holders, the icon value is loaded as-is, with no server base
            // prepended.
            Glide.with(context).load("" + mData.getPayment_icon()).into(image);
            text.setText("" + mData.getPayment_name());
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while setting data " + e.getMessage());
        }

    }

    @Click(R.id.root)
    private void onitemClick() {
        // Only the position is reported, so the listener must map it back to its own list. It runs
        // before dismiss, while the dialog is still showing.
        paymentSelectionListener.onPaymentSelectedPosition(mPosition);
        dialog.dismiss();
    }

    public interface PaymentSelectionListener {
        void onPaymentSelectedPosition(int Position);
    }
}
