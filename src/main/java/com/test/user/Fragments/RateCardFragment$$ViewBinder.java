/*
 * Connects RateCardFragment's four annotated view fields to the views in its inflated layout, and
 * clears them again later. bind finds each id in source, casts the view to the field's type and
 * stores it, failing with the quoted field name if an id is missing. unbind nulls the same four
 * fields.
 */
package com.test.user.Fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.test.user.R;

public class RateCardFragment$$ViewBinder<T extends com.test.user.Fragments.RateCardFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.car_info, "field 'carInfo'");
    target.carInfo = finder.castView(view, R.id.car_info, "field 'carInfo'");
    view = finder.findRequiredView(source, R.id.place_holder, "field 'placeHolder'");
    target.placeHolder = finder.castView(view, R.id.place_holder, "field 'placeHolder'");
    view = finder.findRequiredView(source, R.id.car_image, "field 'carImage'");
    target.carImage = finder.castView(view, R.id.car_image, "field 'carImage'");
    view = finder.findRequiredView(source, R.id.car_type_name, "field 'carTypeName'");
    target.carTypeName = finder.castView(view, R.id.car_type_name, "field 'carTypeName'");
  }

  @Override
  public void unbind(T target) {
    target.carInfo = null;
    target.placeHolder = null;
    target.carImage = null;
    target.carTypeName = null;
  }
}
