/*
 * Fetches the service types and vehicles near the map's camera target, then builds a tabbed pager
 * with one page per service type and two sideways strips of package items. When the card binds,
 * setdata posts the request. While it runs, onAPIRunningState swaps the car layout for a spinner.
 * onFetchComplete parses the reply into the static model, hands it to the listener, sets the
 * adapter and fills the strips. Tab changes update the static SELECTED_* fields that
 * getSelectedPackageId reads, and package taps come back through the two Selected callbacks to the
 * page on the current tab.
 */
package com.test.user.holders;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.SparseArray;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sam.placer.PlaceHolderView;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.Fragments.CarsFragment;
import com.test.user.Fragments.PackageFragments;
import com.test.user.R;
import com.test.user.models.ModelViewServcesAndCars;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.CarSelectionInterface;
import com.test.user.utils.MapUtils;
import com.test.user.utils.SessionManager;
import com.test.user.utils.SingletonGson;

import java.util.HashMap;

@Layout(R.layout.holder_cars)
public class HolderCars implements ApiManagerNew.APIFETCHER, HolderTransferPackageItem.PackageTransferSelected, HolderRentalPackageItem.PackageRentalSelected {

    /**
     * Callbacks to the owning screen. onCarLoaded gets each parsed model, and onServiceSelected
     * gets the chosen tab's service type with a package index. showPackage and hidePackahe are not
     * called from this class.
     */
    public interface HolderCarsListeners {
        void onCarLoaded(ModelViewServcesAndCars mModelViewServcesAndCars);

        void onServiceSelected(ModelViewServcesAndCars.DataBean.ServiceTypesBean serviceTypesBean, int packagePosition);

        void showPackage();

        void hidePackahe();
    }

    @View(R.id.container)
    ViewPager container;
    @View(R.id.progress_bar)
    ProgressBar progressBar;
    @View(R.id.rental_packages)
    PlaceHolderView rentalPackages;
    @View(R.id.transfer_packages)
    PlaceHolderView transferPackages;
    @View(R.id.container_parent)
    FrameLayout containerParent;
    @View(R.id.car_layout)
    LinearLayout carLayout;
    @View(R.id.viewpagertab)
    SmartTabLayout viewpagertab;
    @View(R.id.package_layout)
    LinearLayout packageLayout;
    /**
     * Static, so the last parsed reply is shared by every instance and read by the tab listener;
     * it stays null until a reply is parsed.
     */
    public static ModelViewServcesAndCars mModelViewServcesAndCars;
    private CarSelectionInterface carSelectionInterface;
    private FragmentManager fragmentManager;
    /**
     * The page built by getItem at each position; a page built again, after the pager dropped it,
     * replaces the old one. It is read at SELECTED_POSITION.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private SessionManager sessionManager;
    private Context context;
    private GoogleMap googleMap;
    /**
     * Static tab state: the current tab index, that tab's service id, and the rental and transfer
     * package ids, which setPackagesForRentalAndTransfer presets to the first package of each
     * list.
     */
    public static int SELECTED_POSITION = 0;
    public static int SELECTED_RENTAL_PACKAGE;
    public static int SELECTED_TRANSFER_PACKAGE;
    public static int SELECTED_SERVICE_ID;
    private String TAG = "HolderCars";
    private ApiManagerNew apiManagerNew;
    private HolderCarsListeners holderCarsListeners;

    /**
     * Only stores its arguments and creates an API client that reports back to this card; nothing
     * is fetched until the view binds.
     */
    public HolderCars(Context context, FragmentManager supportFragmentManager, GoogleMap googleMap, SessionManager sessionManager, CarSelectionInterface carSelectionInterface, HolderCarsListeners holdercarslisteners) {

        apiManagerNew = new ApiManagerNew(this, context);
        this.googleMap = googleMap;
        this.context = context;
        this.sessionManager = sessionManager;
        this.fragmentManager = supportFragmentManager;
        this.carSelectionInterface = carSelectionInterface;
        this.holderCarsListeners = holdercarslisteners;

    }

    @Resolve
    private void setdata() {
        try {

            this.rentalPackages.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
            this.transferPackages.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
            HashMap<String, String> params = new HashMap<>();
            // Joining with "" turns each double into its decimal text, e.g. 28.61 becomes "28.61".
            params.put("latitude", googleMap.getCameraPosition().target.latitude + "");
            params.put("longitude", googleMap.getCameraPosition().target.longitude + "");
            this.apiManagerNew._post("VIEW_CARS_AND_SERVICES", "https://www.ride-portal.example/public/api/user/cars", params, this.sessionManager);

        } catch (Exception e) {
            ApporioLog.logE("" + TAG, "Exception caught while calling API " + e.getMessage());
        }
        this.viewpagertab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Records the tab and its service id. Tab 1 shows the rental strip and tab 2 the
            // transfer strip, while other tabs leave the strips as they were. The package area
            // opens to the _49sdp height when the tab's service has packages, and collapses to 0
            // otherwise.
            public void onPageSelected(int position) {
                SELECTED_POSITION = position;
                SELECTED_SERVICE_ID = mModelViewServcesAndCars.getData().getService_types().get(position).getId();
                if (position == 1) {
                    rentalPackages.setVisibility(android.view.View.VISIBLE);
                    transferPackages.setVisibility(android.view.View.GONE);

                }
                if (position == 2) {
                    rentalPackages.setVisibility(android.view.View.GONE);
                    transferPackages.setVisibility(android.view.View.VISIBLE);
                }
                if (mModelViewServcesAndCars.getData().getService_types().get(position).getPackageX().size() > 0) {
                    MapUtils.animateHeightOfLayout((int) context.getResources().getDimension(R.dimen._49sdp), packageLayout);
                } else {
                    MapUtils.animateHeightOfLayout(0, packageLayout);
                }

                try {

                    // Reads the chosen package index from the page built for this tab. If the cast
                    // or the read fails, for example on a page of another type, the catch still
                    // reports the service, with package index 0.
                    PackageFragments f = (PackageFragments) fragments.get(SELECTED_POSITION);
                    holderCarsListeners.onServiceSelected(mModelViewServcesAndCars.getData().getService_types().get(position), f.SELECTED_PACKAGE_POSITION);

                } catch (Exception e) {

                    holderCarsListeners.onServiceSelected(mModelViewServcesAndCars.getData().getService_types().get(position), 0);
                    ApporioLog.logE("" + TAG, "" + e.getMessage());
                }

            }
        });
    }

    /**
     * Progress 0 marks a request in flight, so the car layout hides behind the spinner; any other
     * value shows the cars again. APINAME is not checked, since this card sends only one request.
     */
    public void onAPIRunningState(int progress, String APINAME) {
        if (progress == 0) {
            this.progressBar.setVisibility(android.view.View.VISIBLE);
            this.carLayout.setVisibility(android.view.View.GONE);
        } else {
            this.progressBar.setVisibility(android.view.View.GONE);
            this.carLayout.setVisibility(android.view.View.VISIBLE);
        }
    }


    /**
     * The model is stored and passed to the listener before the adapter is built, and the tabs are
     * bound only after the pager has its adapter. A parse or index error is logged, and the steps
     * after it are skipped.
     */
    public void onFetchComplete(Object script, String APINAME) {
        try {
            mModelViewServcesAndCars = SingletonGson.getInstance().fromJson("" + script, ModelViewServcesAndCars.class);
            holderCarsListeners.onCarLoaded(mModelViewServcesAndCars);
            this.container.setAdapter(new PagerAdapter(this.fragmentManager, mModelViewServcesAndCars));
            this.viewpagertab.setViewPager(this.container);
            setPackagesForRentalAndTransfer(mModelViewServcesAndCars);
        } catch (Exception e) {
            ApporioLog.logE("" + this.TAG, "Exception caught while parsing " + e.getMessage());
        }

    }

    /**
     * The server's message for an empty result is shown as a short toast, and the pager is left
     * without an adapter.
     */
    public void onFetchResultZero(String script, String APINAME) {
        Toast.makeText(this.context, "" + script, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds one page per service type, titled with the service name. Each getItem call records
     * its page in fragments so the tab and package handlers can reach it.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        private ModelViewServcesAndCars modelViewServcesAndCars;

        public PagerAdapter(FragmentManager fm, ModelViewServcesAndCars modelViewServcesAndCars) {
            super(fm);
            this.modelViewServcesAndCars = modelViewServcesAndCars;
        }


        /**
         * A service with at least one package gets a PackageFragments over those packages, which
         * also gets its tab position. Otherwise a CarsFragment lists the service's vehicles. Both
         * share the card's car selection interface.
         */
        public Fragment getItem(int position) {
            if (this.modelViewServcesAndCars.getData().getService_types().get(position).getPackageX().size() > 0) {
                PackageFragments f = new PackageFragments(this.modelViewServcesAndCars.getData().getService_types().get(position).getPackageX(), position, carSelectionInterface);
                fragments.put(position, f);
                return f;
            }
            CarsFragment carsFragment = new CarsFragment(this.modelViewServcesAndCars.getData().getService_types().get(position).getVehicles(), carSelectionInterface);
            fragments.put(position, carsFragment);
            return carsFragment;

        }

        public int getCount() {
            return this.modelViewServcesAndCars.getData().getService_types().size();
        }

        public CharSequence getPageTitle(int position) {
            return this.modelViewServcesAndCars.getData().getService_types().get(position).getServiceName();
        }
    }

    /**
     * Treats service type index 1 as rental and index 2 as transfer. For each list with packages,
     * the first id becomes the default and one item per package is added, with this card as the
     * tap listener. For example, rental ids 7 and 9 give SELECTED_RENTAL_PACKAGE 7 and two items.
     * An empty list leaves its field and strip alone. A reply with only two service types fills
     * rental, then throws on index 2, which onFetchComplete logs.
     */
    private void setPackagesForRentalAndTransfer(ModelViewServcesAndCars modelViewServcesAndCars) throws Exception {

        if (modelViewServcesAndCars.getData().getService_types().get(1).getPackageX().size() > 0) {
            SELECTED_RENTAL_PACKAGE = modelViewServcesAndCars.getData().getService_types().get(1).getPackageX().get(0).getId();

            for (int i = 0; i < modelViewServcesAndCars.getData().getService_types().get(1).getPackageX().size(); i++) {
                rentalPackages.addView(new HolderRentalPackageItem(context, modelViewServcesAndCars.getData().getService_types().get(1).getPackageX().get(i), rentalPackages, this));

            }
        }

        if (modelViewServcesAndCars.getData().getService_types().get(2).getPackageX().size() > 0) {
            SELECTED_TRANSFER_PACKAGE = modelViewServcesAndCars.getData().getService_types().get(2).getPackageX().get(0).getId();
            for (int i = 0; i < modelViewServcesAndCars.getData().getService_types().get(2).getPackageX().size(); i++) {
                transferPackages.addView(new HolderTransferPackageItem(this.context, modelViewServcesAndCars.getData().getService_types().get(2).getPackageX().get(i), transferPackages, this));

            }
        }


    }

    /**
     * Assumes the current page is a PackageFragments. A failed cast or a missing page is shown
     * and logged like any other failure.
     */
    public void changeDatainPackagePager(ModelViewServcesAndCars.DataBean.ServiceTypesBean.PackageBean packageBean, int position) {

        try {
            // The page is found by the current tab index, so a strip tap updates whichever page
            // the pager now shows.
            PackageFragments f = (PackageFragments) fragments.get(SELECTED_POSITION);
            f.setDataInsidePlaceHolder(packageBean, position);
        } catch (Exception e) {

            Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
            ApporioLog.logE("" + TAG, "" + e.getMessage());
        }

    }

    /**
     * Maps SELECTED_SERVICE_ID to a package id string. Id 1 gives an empty string, 2 gives the
     * rental package id, 3 the transfer package id, and any id outside 1–3 gives "NA".
     */
    public String getSelectedPackageId() {
        if (SELECTED_SERVICE_ID == 1) {
            return "";
        } else if (SELECTED_SERVICE_ID == 2) {
            return "" + SELECTED_RENTAL_PACKAGE;
        } else if (SELECTED_SERVICE_ID == 3) {
            return "" + SELECTED_TRANSFER_PACKAGE;
        } else {
            return "NA";
        }

    }

    /**
     * Rental and transfer taps take the same path: each passes the package and its index on to the
     * page on the current tab.
     */
    public void onRentalPackageSelected(ModelViewServcesAndCars.DataBean.ServiceTypesBean.PackageBean data, int position) {
        changeDatainPackagePager(data, position);
    }

    public void onTransferPackageSelected(ModelViewServcesAndCars.DataBean.ServiceTypesBean.PackageBean data, int position) {
        changeDatainPackagePager(data, position);
    }
}
