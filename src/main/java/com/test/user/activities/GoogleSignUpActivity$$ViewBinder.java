/*
 * Finds seven views by resource ID in the source and assigns each to the field of the same name on
 * a GoogleSignUpActivity; unbind then sets all seven back to null.
 */
package com.test.user.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.test.user.R;

public class GoogleSignUpActivity$$ViewBinder<T extends com.test.user.activities.GoogleSignUpActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup fails with the quoted field description when the ID is absent from the layout,
    // so a missing view is reported by name.
    view = finder.findRequiredView(source, R.id.back, "field 'back'");
    target.back = finder.castView(view, R.id.back, "field 'back'");
    view = finder.findRequiredView(source, R.id.google_image, "field 'googleImage'");
    target.googleImage = finder.castView(view, R.id.google_image, "field 'googleImage'");
    view = finder.findRequiredView(source, R.id.social_name_txt, "field 'socialNameTxt'");
    target.socialNameTxt = finder.castView(view, R.id.social_name_txt, "field 'socialNameTxt'");
    view = finder.findRequiredView(source, R.id.social_email_txt, "field 'socialEmailTxt'");
    target.socialEmailTxt = finder.castView(view, R.id.social_email_txt, "field 'socialEmailTxt'");
    // phoneEdt is declared as a TextView, so castView succeeds for a TextView or any subclass of
    // it.
    view = finder.findRequiredView(source, R.id.phone_edt, "field 'phoneEdt'");
    target.phoneEdt = finder.castView(view, R.id.phone_edt, "field 'phoneEdt'");
    view = finder.findRequiredView(source, R.id.ll_register, "field 'llRegister'");
    target.llRegister = finder.castView(view, R.id.ll_register, "field 'llRegister'");
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = finder.castView(view, R.id.root, "field 'root'");
  }

  @Override
  public void unbind(T target) {
    // Clearing every reference after unbind stops the activity from holding the old view
    // hierarchy.
    target.back = null;
    target.googleImage = null;
    target.socialNameTxt = null;
    target.socialEmailTxt = null;
    target.phoneEdt = null;
    target.llRegister = null;
    target.root = null;
  }
}
