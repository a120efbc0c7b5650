/*
 * Fills the five view fields of a CouponActivity from a source by resource id, and empties them
 * again. bind looks up each view, then casts it to the declared type of its field. unbind sets the
 * same five fields back to null so the target no longer holds the views.
 */
package com.test.user.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.test.user.R;

public class CouponActivity$$ViewBinder<T extends com.test.user.activities.CouponActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each view is required, and the quoted field name is the description used in the error raised
    // when the id is not found in the source.
    view = finder.findRequiredView(source, R.id.editTextcc, "field 'editTextcc'");
    target.editTextcc = finder.castView(view, R.id.editTextcc, "field 'editTextcc'");
    view = finder.findRequiredView(source, R.id.tv_coupon_invalid, "field 'tvCouponInvalid'");
    target.tvCouponInvalid = finder.castView(view, R.id.tv_coupon_invalid, "field 'tvCouponInvalid'");
    view = finder.findRequiredView(source, R.id.cancel_btn, "field 'cancelBtn'");
    target.cancelBtn = finder.castView(view, R.id.cancel_btn, "field 'cancelBtn'");
    view = finder.findRequiredView(source, R.id.apply_btn, "field 'applyBtn'");
    target.applyBtn = finder.castView(view, R.id.apply_btn, "field 'applyBtn'");
    view = finder.findRequiredView(source, R.id.loading_txt, "field 'loadingTxt'");
    target.loadingTxt = finder.castView(view, R.id.loading_txt, "field 'loadingTxt'");
  }

  @Override
  public void unbind(T target) {
    // Nulls exactly the fields that bind assigned, so any later use of a view on the target fails
    // instead of reaching a discarded layout.
    target.editTextcc = null;
    target.tvCouponInvalid = null;
    target.cancelBtn = null;
    target.applyBtn = null;
    target.loadingTxt = null;
  }
}
