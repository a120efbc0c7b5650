/*
 * Connects ChangePasswordActivity's six annotated view fields to the views in the activity's
 * layout, and clears them again later. bind finds each id in source, casts the view to its field's
 * type and stores it. unbind sets all six fields back to null.
 */
package com.test.user.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.test.user.R;

public class ChangePasswordActivity$$ViewBinder<T extends com.test.user.activities.ChangePasswordActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // If an id is absent, findRequiredView fails with a message naming the field given here. If a
    // view has another type, castView fails the same way; for example, the done view must be a
    // CardView.
    view = finder.findRequiredView(source, R.id.ll_back_change_password, "field 'llBackChangePassword'");
    target.llBackChangePassword = finder.castView(view, R.id.ll_back_change_password, "field 'llBackChangePassword'");
    view = finder.findRequiredView(source, R.id.edt_o_pass, "field 'edtOPass'");
    target.edtOPass = finder.castView(view, R.id.edt_o_pass, "field 'edtOPass'");
    view = finder.findRequiredView(source, R.id.edt_n_pass, "field 'edtNPass'");
    target.edtNPass = finder.castView(view, R.id.edt_n_pass, "field 'edtNPass'");
    view = finder.findRequiredView(source, R.id.edt_c_pass, "field 'edtCPass'");
    target.edtCPass = finder.castView(view, R.id.edt_c_pass, "field 'edtCPass'");
    view = finder.findRequiredView(source, R.id.ll_done_change_password, "field 'llDoneChangePassword'");
    target.llDoneChangePassword = finder.castView(view, R.id.ll_done_change_password, "field 'llDoneChangePassword'");
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = finder.castView(view, R.id.root, "field 'root'");
  }

  @Override
  public void unbind(T target) {
    target.llBackChangePassword = null;
    target.edtOPass = null;
    target.edtNPass = null;
    target.edtCPass = null;
    target.llDoneChangePassword = null;
    target.root = null;
  }
}
