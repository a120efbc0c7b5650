/*
 * Fills the six view fields of an AddStopsActivity from its inflated layout and clears them again
 * on unbind. Each view is looked up by resource id and cast to its field's type. The quoted field
 * name is passed only so that a failure message can say which field could not be bound.
 */
package com.test.user.activities.addStops;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sam.placer.PlaceHolderView;
import com.test.user.R;

public class AddStopsActivity$$ViewBinder<T extends AddStopsActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of lines finds one view in source by id and then casts it into the target field.
   * findRequiredView fails at once if the layout lacks that id, so the layout and the fields must
   * stay in step.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.add_location, "field 'placeHolderView'");
    target.placeHolderView = finder.castView(view, R.id.add_location, "field 'placeHolderView'");
    view = finder.findRequiredView(source, R.id.drop_fav_image, "field 'drop_fav_image'");
    target.drop_fav_image = finder.castView(view, R.id.drop_fav_image, "field 'drop_fav_image'");
    view = finder.findRequiredView(source, R.id.btnDone, "field 'btnDone'");
    target.btnDone = finder.castView(view, R.id.btnDone, "field 'btnDone'");
    view = finder.findRequiredView(source, R.id.pick_address_txt, "field 'pick_address_txt'");
    target.pick_address_txt = finder.castView(view, R.id.pick_address_txt, "field 'pick_address_txt'");
    view = finder.findRequiredView(source, R.id.drop_address_txt, "field 'drop_address_txt'");
    target.drop_address_txt = finder.castView(view, R.id.drop_address_txt, "field 'drop_address_txt'");
    view = finder.findRequiredView(source, R.id.bck, "field 'bck'");
    target.bck = finder.castView(view, R.id.bck, "field 'bck'");
  }

  /**
   * Clears the same six fields that bind set, so the activity no longer holds references to the
   * views.
   */
  @Override public void unbind(T target) {
    target.placeHolderView = null;
    target.drop_fav_image = null;
    target.btnDone = null;
    target.pick_address_txt = null;
    target.drop_address_txt = null;
    target.bck = null;
  }
}
