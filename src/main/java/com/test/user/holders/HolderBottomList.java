package com.test.user.holders;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.reflect.TypeToken;
import com.sam.placer.PlaceHolderView;
import com.test.user.R;
import com.test.user.models.ModelFare;
import com.test.user.utils.SingletonGson;

import java.util.List;

/**
 * Bottom sheet that lists payment methods. Every row shares the sheet's dialog and one selection
 * listener.
 */
public class HolderBottomList extends BottomSheetDialogFragment {
    @Bind(R.id.placeholder)
    PlaceHolderView placeholder;
    private List<ModelFare.DataBeanX.HolderBottomButtonBean.PaymentDataBean> mData;
    private HolderPaymentMethods.PaymentSelectionListener mListener;
    /**
     * The system uses this constructor when it recreates the fragment. onCreate then takes mData
     * from the arguments and mListener from the activity.
     */
    public HolderBottomList(){
    }
    /**
     * The lint check is suppressed because the list and the listener are passed directly. The list
     * is kept in the arguments too, so it is restored when the fragment is recreated.
     */
    @SuppressLint("ValidFragment")
    public HolderBottomList(List<ModelFare.DataBeanX.HolderBottomButtonBean.PaymentDataBean> payment_data, HolderPaymentMethods.PaymentSelectionListener listener) {
        mData=payment_data;
        mListener=listener;
        Bundle arguments = new Bundle();
        arguments.putString("PAYMENT_DATA", SingletonGson.getInstance().toJson(payment_data));
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the list comes back from the arguments, and the listener is the
        // activity, as FareActivity hands itself.
        if (mData == null && getArguments() != null) {
            mData = SingletonGson.getInstance().fromJson(getArguments().getString("PAYMENT_DATA"), new TypeToken<List<ModelFare.DataBeanX.HolderBottomButtonBean.PaymentDataBean>>() {}.getType());
            mListener = (HolderPaymentMethods.PaymentSelectionListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.bottom_placeholder,container,false);
        ButterKnife.bind(this,view);
        int i;
        for(i=0;i<mData.size();i++){
           placeholder.addView(new HolderPaymentMethods(getActivity(),mData.get(i),getDialog(),mListener));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the Butter Knife view references once the sheet's view is destroyed.
        ButterKnife.unbind(this);
    }
}
