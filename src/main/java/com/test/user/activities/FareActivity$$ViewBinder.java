/*
 * Connects the four view fields of FareActivity to their views by id, and clears them again. bind
 * finds each required view in the source and casts it to the field's type, naming the field for
 * error messages. unbind nulls the same four fields, so the two lists must change together.
 */
package com.test.user.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.test.user.R;

public class FareActivity$$ViewBinder<T extends FareActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.placeholder, "field 'placeholder'");
    target.placeholder = finder.castView(view, R.id.placeholder, "field 'placeholder'");
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = finder.castView(view, R.id.root, "field 'root'");
    view = finder.findRequiredView(source, R.id.finalise_button, "field 'finaliseButton'");
    target.finaliseButton = finder.castView(view, R.id.finalise_button, "field 'finaliseButton'");
  }

  @Override
  public void unbind(T target) {
    target.placeholder = null;
    target.swipeRefreshLayout = null;
    target.root = null;
    target.finaliseButton = null;
  }
}
