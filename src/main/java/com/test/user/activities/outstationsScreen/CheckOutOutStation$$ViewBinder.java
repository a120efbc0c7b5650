/*
 * Connects the activity's view fields to the inflated layout and releases them again. bind looks
 * up each of fifteen required views by resource id in the given source, casts it to the field's
 * declared type and stores it on the target. unbind sets the same fifteen fields back to null.
 * bind must run before the target touches any of these fields, and after unbind they stay null
 * until bind runs again.
 */
package com.test.user.activities.outstationsScreen;

import android.view.View;

import butterknife.ButterKnife;

import com.test.user.R;

public class CheckOutOutStation$$ViewBinder<T extends CheckOutOutStation> implements butterknife.ButterKnife.ViewBinder<T> {
  /**
   * Each lookup throws when the id is not in the source, and the quoted field description goes
   * into the error message. A layout missing any one of these views stops binding at that view,
   * and the fields after it are not assigned.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // castView converts the found view to the type of the receiving field, here a PlaceHolderView,
    // and fails when the view is of another type.
    view = finder.findRequiredView(source, R.id.placeHolderSingle, "field 'placeHolderSingle'");
    target.placeHolderSingle = finder.castView(view, R.id.placeHolderSingle, "field 'placeHolderSingle'");
    view = finder.findRequiredView(source, R.id.placeHolderRound, "field 'placeHolderRound'");
    target.placeHolderRound = finder.castView(view, R.id.placeHolderRound, "field 'placeHolderRound'");
    view = finder.findRequiredView(source, R.id.pick_up_location_txt, "field 'pick_up_location_txt'");
    target.pick_up_location_txt = finder.castView(view, R.id.pick_up_location_txt, "field 'pick_up_location_txt'");
    view = finder.findRequiredView(source, R.id.destination_txt, "field 'destination_txt'");
    target.destination_txt = finder.castView(view, R.id.destination_txt, "field 'destination_txt'");
    view = finder.findRequiredView(source, R.id.llBack, "field 'llBack'");
    target.llBack = finder.castView(view, R.id.llBack, "field 'llBack'");
    view = finder.findRequiredView(source, R.id.llSelectpackage, "field 'llSelectpackage'");
    target.llSelectpackage = finder.castView(view, R.id.llSelectpackage, "field 'llSelectpackage'");
    // The id progress_bar is stored in the field progressBar, so here the id and the field name
    // differ; the description string uses the field name.
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.radio_group, "field 'radio_group'");
    target.radio_group = finder.castView(view, R.id.radio_group, "field 'radio_group'");
    view = finder.findRequiredView(source, R.id.radio1, "field 'radio1'");
    target.radio1 = finder.castView(view, R.id.radio1, "field 'radio1'");
    view = finder.findRequiredView(source, R.id.radio2, "field 'radio2'");
    target.radio2 = finder.castView(view, R.id.radio2, "field 'radio2'");
    view = finder.findRequiredView(source, R.id.tvSelectedOneWayDate, "field 'tvSelectedOneWayDate'");
    target.tvSelectedOneWayDate = finder.castView(view, R.id.tvSelectedOneWayDate, "field 'tvSelectedOneWayDate'");
    view = finder.findRequiredView(source, R.id.tvSelectedRoundtripDate, "field 'tvSelectedRoundtripDate'");
    target.tvSelectedRoundtripDate = finder.castView(view, R.id.tvSelectedRoundtripDate, "field 'tvSelectedRoundtripDate'");
    view = finder.findRequiredView(source, R.id.llSelectOneWayDate, "field 'llSelectOneWayDate'");
    target.llSelectOneWayDate = finder.castView(view, R.id.llSelectOneWayDate, "field 'llSelectOneWayDate'");
    view = finder.findRequiredView(source, R.id.llSelectRoundTrip, "field 'llSelectRoundTrip'");
    target.llSelectRoundTrip = finder.castView(view, R.id.llSelectRoundTrip, "field 'llSelectRoundTrip'");
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = finder.castView(view, R.id.root, "field 'root'");
  }

  /**
   * Clears every field that bind set, so the target no longer holds the views. The target must not
   * use these fields again until bind runs.
   */
  @Override public void unbind(T target) {
    target.placeHolderSingle = null;
    target.placeHolderRound = null;
    target.pick_up_location_txt = null;
    target.destination_txt = null;
    target.llBack = null;
    target.llSelectpackage = null;
    target.progressBar = null;
    target.radio_group = null;
    target.radio1 = null;
    target.radio2 = null;
    target.tvSelectedOneWayDate = null;
    target.tvSelectedRoundtripDate = null;
    target.llSelectOneWayDate = null;
    target.llSelectRoundTrip = null;
    target.root = null;
  }
}
