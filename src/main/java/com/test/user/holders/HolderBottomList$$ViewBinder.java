/*
 * Generated binder that finds the required placeholder view by id for HolderBottomList; unbind
 * clears it when that fragment's view is destroyed.
 */
package com.test.user.holders;

import android.view.View;

import butterknife.ButterKnife;

import com.test.user.R;

public class HolderBottomList$$ViewBinder<T extends com.test.user.holders.HolderBottomList> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.placeholder, "field 'placeholder'");
    target.placeholder = finder.castView(view, R.id.placeholder, "field 'placeholder'");
  }

  @Override
  public void unbind(T target) {
    target.placeholder = null;
  }
}
