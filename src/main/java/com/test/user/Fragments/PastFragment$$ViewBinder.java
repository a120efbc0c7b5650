/*
 * Connects PastFragment's four annotated view fields to the views in its inflated layout, and
 * clears them again later. bind looks up each id in source, casts the view to the field's type and
 * stores it in the target. unbind sets the same four fields back to null.
 */
package com.test.user.Fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.test.user.R;

public class PastFragment$$ViewBinder<T extends com.test.user.Fragments.PastFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // If an id is absent, findRequiredView fails with a message that names the field from this
    // text, so the field is never left null.
    view = finder.findRequiredView(source, R.id.place_holder, "field 'placeHolder'");
    target.placeHolder = finder.castView(view, R.id.place_holder, "field 'placeHolder'");
    view = finder.findRequiredView(source, R.id.swiperefreshLayout, "field 'swiperefreshLayout'");
    target.swiperefreshLayout = finder.castView(view, R.id.swiperefreshLayout, "field 'swiperefreshLayout'");
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = finder.castView(view, R.id.root, "field 'root'");
    view = finder.findRequiredView(source, R.id.tvNoRecordFound, "field 'tvNoRecordFound'");
    target.tvNoRecordFound = finder.castView(view, R.id.tvNoRecordFound, "field 'tvNoRecordFound'");
  }

  @Override
  public void unbind(T target) {
    target.placeHolder = null;
    target.swiperefreshLayout = null;
    target.root = null;
    target.tvNoRecordFound = null;
  }
}
