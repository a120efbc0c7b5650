/*
 * A row for one favourite driver that shows the name, phone, photo and rating, plus a popup menu
 * with a delete action. Choosing delete posts the driver's id through the row's own API client,
 * and a spinner replaces the menu button while the request runs. A successful reply removes the
 * row from the given list view. An empty-result reply shows the server's message in a snackbar on
 * the given root view.
 */
package com.test.user.holders;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sam.placer.PlaceHolderView;
import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Resolve;
import com.sam.placer.annotations.View;
import com.test.user.R;
import com.test.user.models.ModelFavouriteDrivers;
import com.test.user.utils.ApiManagerNew;
import com.test.user.utils.ApporioLog;
import com.test.user.utils.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

@Layout(R.layout.holder_favourit_layout)
public class HolderFavouriteDriver implements ApiManagerNew.APIFETCHER {

    @View(R.id.driver_name)
    TextView driverName;
    @View(R.id.driver_phone)
    TextView driverPhone;
    @View(R.id.progressBar)
    ProgressBar progressBar;
    @View(R.id.pop_up_menu)
    ImageView popUpMenu;
    @View(R.id.driver_image)
    CircleImageView driverImage;
    @View(R.id.ratingBar)
    RatingBar ratingBar;
    @View(R.id.rating_text)
    TextView ratingText;
    private Context context;
    private final String TAG = "HolderFavouriteDriver";
    private ModelFavouriteDrivers.DataBean mData;
    private SessionManager sessionManager;
    private ApiManagerNew apiManagerNew;
    private PlaceHolderView placeHolderView;
    /**
     * Used only as the snackbar's anchor view.
     */
    android.view.View root_view;

    public HolderFavouriteDriver(Context context, ModelFavouriteDrivers.DataBean data, SessionManager sessionManager,android.view.View view, PlaceHolderView placeHolderView) {
        this.context = context;
        this.mData = data;
        this.sessionManager = sessionManager;
        this.root_view=view;
        this.placeHolderView=placeHolderView;
        // The client reports back to this row, so each row handles its own delete request and its
        // own spinner.
        this.apiManagerNew = new ApiManagerNew(this, context);
    }

    @Resolve
    private void setData() {
        try {
            // The leading space separates the text from the stars; a null rating shows as " null"
            // because of string joining.
            ratingText.setText(" "+mData.getDriver().getRating());
            this.driverName.setText("" + this.mData.getDriver().getFullName());
            this.driverPhone.setText("" + this.mData.getDriver().getPhoneNumber());
            // The stored image path is joined to a fixed public base before Glide loads it into
            // the circle view.
            Glide.with(this.context).load("https://www.ride-portal.example/public/" + this.mData.getDriver().getProfile_image()).into(this.driverImage);
            // The rating is turned into a string and parsed last. A missing or non-numeric value
            // throws here, after the name, phone and image are shown, and leaves the stars empty.
            ratingBar.setRating(Float.parseFloat(""+mData.getDriver().getRating()));
        } catch (Exception e) {
            ApporioLog.logE("HolderFavouriteDriver", "" + e.getMessage());
        }
    }

    @Click(R.id.pop_up_menu)
    private void showMenu() {
        PopupMenu popupMenu = new PopupMenu(this.context, this.popUpMenu);
        popupMenu.getMenuInflater().inflate(R.menu.popup, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The item is matched by title against the delete string, so any other item only
                // closes the menu; returning true marks the click as handled.
                if (item.getTitle().equals(context.getResources().getString(R.string.delete))) {
                    try {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("driver_id", "" + mData.getDriver().getId());
                        apiManagerNew._post("DELETE_FAVOURITE_DRIVER", "https://www.ride-portal.example/public/api/user/favourite/delete", params, sessionManager);
                    } catch (Exception e) {
                        ApporioLog.logE("HolderFavouriteDriver", "Exception caught while calling API " + e.getMessage());
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    public void onAPIRunningState(int progress, String APINAME) {
        if (progress == 0) {
            // While the delete runs, the menu button is hidden, so it can't be tapped again until
            // the call ends.
            this.progressBar.setVisibility(android.view.View.VISIBLE);
            this.popUpMenu.setVisibility(android.view.View.GONE);
            return;
        }
        this.progressBar.setVisibility(android.view.View.GONE);
        this.popUpMenu.setVisibility(android.view.View.VISIBLE);
    }


    public void onFetchComplete(Object script, String APINAME) {
        // Any successful reply removes this row, whatever the reply contains.
        this.placeHolderView.removeView(this);
    }


    public void onFetchResultZero(String script, String APINAME) {
        // The server's message for an empty result appears briefly, and the row stays in the list.
        Snackbar.make(this.root_view, "" + script, Snackbar.LENGTH_SHORT).show();

    }
}
