/*
 * Panel that loads the service types near the map's centre and lets the user pick one, with a row
 * of item views shown below the chosen service. Resolving the panel posts the camera target's
 * coordinates. onFetchComplete parses the response into modelViewServcesAndCars and adds one
 * HolderServicesCtegory row per service type, so the rows are created only after the model they
 * read exists. Choosing a service swaps the single selector in placeholderPlayground, and each
 * change schedules setParentHeight to resize the outer list.
 */
package com.test.user.holders;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.sam.placer.PlaceHolderView;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Position;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.models.ModelViewServcesAndCars;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

@Layout(R.layout.holde_car_category_layout)
public class HolderCarCategory implements ApiManagerNew.APIFETCHER {
    
    private final String TAG = "HolderCarCategory";
    @View(R.id.placeholder_services)
    PlaceHolderView placeholderServices;
    private android.view.View activityRootView;
    private PlaceHolderView parentHolder;
    private Context context;
    @View(R.id.placeholder_playground)
    PlaceHolderView placeholderPlayground;
    /**
     * Index of the highlighted service, shared by all service rows; it starts at 0, so the first
     * service is selected initially.
     */
    int SELECTED_POSITION = 0;
    private ModelViewServcesAndCars modelViewServcesAndCars;
    private GoogleMap googleMap;
    private SessionManager sessionManager;
    int NormalSelectorHeight = 390;
    int AbNormalSelectorHeight = 530;
    ApiManagerNew apiManagerNew;
    public HolderCarCategory(Context context, GoogleMap googleMap, SessionManager sessionManager, android.view.View activityRootView, PlaceHolderView placeHolderView) {
        apiManagerNew=new ApiManagerNew(this,context);
        this.context=context;
        this.googleMap=googleMap;
        this.sessionManager=sessionManager;
        this.activityRootView=activityRootView;
        parentHolder=placeHolderView;
    }


    @Resolve
    private void setdata(){
        // The services scroll horizontally, so the layout manager is set before the response adds
        // any row.
        placeholderServices.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false));
        try {
            HashMap<String, String> data = new HashMap<>();
            // The camera target is read at resolve time, so the request uses whatever point the
            // map shows when the panel is bound.
            data.put("latitude", "" + googleMap.getCameraPosition().target.latitude);
            data.put("longitude", "" + googleMap.getCameraPosition().target.longitude);
            apiManagerNew._post("VIEW_CARS_AND_SERVICES", "https://www.taxi.example/public/api/user/cars", data, sessionManager);
        } catch (Exception e) {
            ApporioLog.logE(TAG, "Exception caught while calling API " + e.getMessage());
        }
    }
    @Layout(R.layout.holder_services)
    class HolderServicesCtegory{
        @Position int mPostition;
        @View(R.id.service_name)TextView serviceName;
        @Resolve
        private void setData(){
            serviceName.setText(" "+modelViewServcesAndCars.getData().getService_types().get(mPostition).getServiceName()+" ");
            // Each row compares its own position with the shared selection: with SELECTED_POSITION
            // 2, the row at position 2 is bold on the blue background and the others are normal on
            // grey.
            if(SELECTED_POSITION==mPostition){
                serviceName.setTypeface(null, Typeface.BOLD);
                serviceName.setBackgroundResource(R.color.icons_8_muted_blue);
            }else {
                serviceName.setTypeface(null, Typeface.NORMAL);
                serviceName.setBackgroundResource(R.color.icons_8_muted_grey);
            }
        } @Click(R.id.service_name)
        private void performClick(){
            // Tapping the row already selected does nothing; otherwise the selection moves, and
            // refresh redraws every row so only the new one is highlighted.
            if(SELECTED_POSITION!=mPostition){
                SELECTED_POSITION=mPostition;
                placeholderServices.refresh();
                // Removing the current selector first keeps at most one selector in the playground
                // before the new one is added.
                if (placeholderPlayground.getChildCount() > 0) {
                    placeholderPlayground.removeView(0);
                }
                if(mPostition==0) {
                    placeholderPlayground.addView(new HolderNormaSelector());
                setParentHeight(NormalSelectorHeight);
                }else{
                    placeholderPlayground.addView(new HolderAbNormalSelecor());
                    setParentHeight(AbNormalSelectorHeight);
                }
            }
        }
    }
    @Override
    public void onAPIRunningState(int serviceCode, String APINAME) {

    }
    @Override
    public void onFetchComplete(Object result, String APINAME) {
        // A row resolved again loads the services again; they replace the rows shown.
        placeholderServices.removeAllViews();
        placeholderServices.getViewAdapter().notifyDataSetChanged();
        modelViewServcesAndCars= SingletonGson.getInstance().fromJson(result+"",ModelViewServcesAndCars.class);
        int i ;
        // One service row is added per entry of service_types; a list of three gives rows at
        // positions 0, 1 and 2.
        for(i=0;i<modelViewServcesAndCars.getData().getService_types().size();i++){
           placeholderServices.addView(new HolderServicesCtegory());
        }
       // The first service starts selected, so its selector shows until another is tapped.
       if (placeholderPlayground.getViewAdapter().getItemCount() == 0) {
           placeholderPlayground.addView(new HolderNormaSelector());
       }
       // The height is recomputed even when a selector was already present, since the service rows
       // were just rebuilt.
       setParentHeight(NormalSelectorHeight);
    }
    @Override
    public void onFetchResultZero(String result, String APINAME) {
        Snackbar.make(activityRootView,""+result,Snackbar.LENGTH_SHORT).show();
    }
    // Measures after a short delay so the child lists have been laid out.
    private void setParentHeight(final int h){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The outer list's minimum height becomes the services row's measured height plus
                // the playground's, so its slot follows whichever selector is shown.
                parentHolder.setMinimumHeight(placeholderServices.getMeasuredHeight()+placeholderPlayground.getMeasuredHeight());
            }
        },100);
    }
    @Layout(R.layout.hoder_normal_selector_layout)
    class HolderNormaSelector{
        @View(R.id.placeholder) PlaceHolderView placeHolderView;
        @Resolve
        private void setdata(){
            placeHolderView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false));
            // The normal selector holds 35 item views with no data bound, in one horizontal row.
            int i;for(i=0;i<35;i++){
               placeHolderView.addView(new MHolder());
            }
        } @Layout(R.layout.item)
        private class MHolder{
            public MHolder() {  }
        }
    }
    @Layout(R.layout.holder_abnormal_selector_layout)
    class HolderAbNormalSelecor{
        @View(R.id.holder)
        PlaceHolderView holder;
        @Resolve
        private void setdata(){
            holder.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false));
            // The other selector holds 9 item views in one horizontal row.
            int i;for(i=0;i<9;i++){
                holder.addView(new MHolder());
            }
        }
        @Layout(R.layout.item)
        private class MHolder{
            public MHolder() {  }
        }
    }
}
