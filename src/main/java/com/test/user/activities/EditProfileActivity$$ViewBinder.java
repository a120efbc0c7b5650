/*
 * Connects each view field of EditProfileActivity to the view with the matching id, and releases
 * those fields again. bind looks up every id in the source with findRequiredView and casts the
 * found view to the field's declared type with castView. It passes a description of the field, so
 * a missing view or a wrong type is reported by field name. unbind sets the same ten fields back
 * to null. The two methods must stay in step: a field added to one needs adding to the other.
 */
package com.test.user.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.test.user.R;
import com.test.user.customviews.typefaces.TypeFaceGoogleBold;

import de.hdodenhof.circleimageview.CircleImageView;

public class EditProfileActivity$$ViewBinder<T extends EditProfileActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, and each pair of lines finds a view and then stores
    // it. A failed lookup therefore stops binding at that field and leaves the later fields unset.
    View view;
    view = finder.findRequiredView(source, R.id.save, "field 'save'");
    target.save = finder.castView(view, R.id.save, "field 'save'");
    view = finder.findRequiredView(source, R.id.back, "field 'back'");
    target.back = finder.castView(view, R.id.back, "field 'back'");
    view = finder.findRequiredView(source, R.id.iv_profile_pic_upload, "field 'ivProfilePicUpload'");
    target.ivProfilePicUpload = finder.castView(view, R.id.iv_profile_pic_upload, "field 'ivProfilePicUpload'");
    view = finder.findRequiredView(source, R.id.name_txt, "field 'nameTxt'");
    target.nameTxt = finder.castView(view, R.id.name_txt, "field 'nameTxt'");
    view = finder.findRequiredView(source, R.id.email_address_txt, "field 'emailAddressTxt'");
    target.emailAddressTxt = finder.castView(view, R.id.email_address_txt, "field 'emailAddressTxt'");
    view = finder.findRequiredView(source, R.id.edt_layout, "field 'edtLayout'");
    target.edtLayout = finder.castView(view, R.id.edt_layout, "field 'edtLayout'");
    view = finder.findRequiredView(source, R.id.phone_txt, "field 'phoneTxt'");
    target.phoneTxt = finder.castView(view, R.id.phone_txt, "field 'phoneTxt'");
    view = finder.findRequiredView(source, R.id.edit_phone_btn, "field 'editPhoneBtn'");
    target.editPhoneBtn = finder.castView(view, R.id.edit_phone_btn, "field 'editPhoneBtn'");
    view = finder.findRequiredView(source, R.id.change_password_lout, "field 'changePasswordLout'");
    target.changePasswordLout = finder.castView(view, R.id.change_password_lout, "field 'changePasswordLout'");
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = finder.castView(view, R.id.root, "field 'root'");
  }

  @Override
  public void unbind(T target) {
    target.save = null;
    target.back = null;
    target.ivProfilePicUpload = null;
    target.nameTxt = null;
    target.emailAddressTxt = null;
    target.edtLayout = null;
    target.phoneTxt = null;
    target.editPhoneBtn = null;
    target.changePasswordLout = null;
    target.root = null;
  }
}
