/*
 * Looks up the six views that PriceCardActivity's layout needs by id and assigns them to the
 * activity's fields in bind, then clears those same fields in unbind.
 */
package com.test.user.activities;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.sam.placer.PlaceHolderView;
import com.test.user.R;

public class PriceCardActivity$$ViewBinder<T extends com.test.user.activities.PriceCardActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView call throws with the quoted field description if source has no view with
   * that id, so binding stops at the first missing id. castView then converts the found view to
   * the field's declared type.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.placeholder, "field 'placeholder'");
    target.placeholder = finder.castView(view, R.id.placeholder, "field 'placeholder'");
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.pager, "field 'pager'");
    view = finder.findRequiredView(source, R.id.back, "field 'back'");
    target.back = finder.castView(view, R.id.back, "field 'back'");
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = finder.castView(view, R.id.root, "field 'root'");
    view = finder.findRequiredView(source, R.id.area_text, "field 'areaText'");
    target.areaText = finder.castView(view, R.id.area_text, "field 'areaText'");
    view = finder.findRequiredView(source, R.id.area_btn, "field 'areaBtn'");
    target.areaBtn = finder.castView(view, R.id.area_btn, "field 'areaBtn'");
  }

  /**
   * Nulls the same six fields that bind set, so the activity no longer holds references to the
   * views after unbinding.
   */
  @Override public void unbind(T target) {
    target.placeholder = null;
    target.pager = null;
    target.back = null;
    target.root = null;
    target.areaText = null;
    target.areaBtn = null;
  }
}
