/*
 * Looks up four views by resource ID in the given source and assigns each to the matching field of
 * a FavouriteDriverActivity; unbind later clears those same four fields.
 */
package com.test.user.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.test.user.R;

public class FavouriteDriverActivity$$ViewBinder<T extends com.test.user.activities.FavouriteDriverActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description if the layout has no view with this
    // ID, and castView converts the found view to the field's declared type.
    view = finder.findRequiredView(source, R.id.placeholder, "field 'placeholder'");
    target.placeholder = finder.castView(view, R.id.placeholder, "field 'placeholder'");
    view = finder.findRequiredView(source, R.id.swiperefreshLayout, "field 'swiperefreshLayout'");
    target.swiperefreshLayout = finder.castView(view, R.id.swiperefreshLayout, "field 'swiperefreshLayout'");
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = finder.castView(view, R.id.root, "field 'root'");
    view = finder.findRequiredView(source, R.id.back, "field 'back'");
    target.back = finder.castView(view, R.id.back, "field 'back'");
  }

  @Override
  public void unbind(T target) {
    // Nulling the references means the target no longer holds on to the views it was bound to.
    target.placeholder = null;
    target.swiperefreshLayout = null;
    target.root = null;
    target.back = null;
  }
}
