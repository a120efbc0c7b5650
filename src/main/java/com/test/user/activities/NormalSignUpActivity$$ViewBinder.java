/*
 * Connects the sign-up screen's layout views to fields of the activity. bind looks up each of
 * eight views by resource id, casts it to the field's widget type and assigns it. unbind clears
 * the same eight fields so the target stops holding the views. bind must run before any of these
 * fields is used.
 */
package com.test.user.activities;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.test.user.R;

public class NormalSignUpActivity$$ViewBinder<T extends NormalSignUpActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One temporary is reused for each lookup. findRequiredView uses the description string to
    // name the field in its error when a view is missing, and castView uses it when a cast to the
    // widget type fails.
    View view;
    view = finder.findRequiredView(source, R.id.back, "field 'back'");
    target.back = (LinearLayout) finder.castView(view, R.id.back, "field 'back'");
    view = finder.findRequiredView(source, R.id.your_name_edit, "field 'your_name_edit'");
    target.your_name_edit = (EditText) finder.castView(view, R.id.your_name_edit, "field 'your_name_edit'");
    view = finder.findRequiredView(source, R.id.phone_txt, "field 'phone_txt'");
    target.phone_txt = (TextView) finder.castView(view, R.id.phone_txt, "field 'phone_txt'");
    view = finder.findRequiredView(source, R.id.email_edttt, "field 'email_edttt'");
    target.email_edttt = (EditText) finder.castView(view, R.id.email_edttt, "field 'email_edttt'");
    view = finder.findRequiredView(source, R.id.edt_pass_signup, "field 'edt_pass_signup'");
    target.edt_pass_signup = (EditText) finder.castView(view, R.id.edt_pass_signup, "field 'edt_pass_signup'");
    view = finder.findRequiredView(source, R.id.edt_referral_code, "field 'edt_referral_code'");
    target.edt_referral_code = (EditText) finder.castView(view, R.id.edt_referral_code, "field 'edt_referral_code'");
    view = finder.findRequiredView(source, R.id.ll_register, "field 'llRegister'");
    target.llRegister = (CardView) finder.castView(view, R.id.ll_register, "field 'llRegister'");
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = (LinearLayout) finder.castView(view, R.id.root, "field 'root'");
  }

  @Override
  public void unbind(T target) {
    // Clears exactly the fields bind set, so the views can be released once the target no longer
    // needs them.
    target.back = null;
    target.your_name_edit = null;
    target.phone_txt = null;
    target.email_edttt = null;
    target.edt_pass_signup = null;
    target.edt_referral_code = null;
    target.llRegister = null;
    target.root = null;
  }
}
