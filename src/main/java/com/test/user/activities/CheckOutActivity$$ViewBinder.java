/*
 * Connects the checkout activity's view fields to the views in its layout, and disconnects them
 * again. bind looks up each of 21 ids in the given source through the Finder and stores the cast
 * view in the matching field of the target. unbind sets the same 21 fields back to null. Both
 * methods write the fields directly, so those fields cannot be private in the activity.
 */
package com.test.user.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.test.user.R;

// Generated code from Butter Knife. Do not modify!
public class CheckOutActivity$$ViewBinder<T extends CheckOutActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so a layout that lacks any of these ids makes bind throw
   * instead of leaving a null field. The assignments run in order, so the fields after a failing
   * one stay unassigned. The quoted field text only feeds the error message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pick_up_location_txt, "field 'pickUpLocationTxt'");
    // castView casts the found view to the declared type of the target field. A layout id whose
    // view has another type fails here, and the message names that field.
    target.pickUpLocationTxt = finder.castView(view, R.id.pick_up_location_txt, "field 'pickUpLocationTxt'");
    view = finder.findRequiredView(source, R.id.destination_txt, "field 'destinationTxt'");
    target.destinationTxt = finder.castView(view, R.id.destination_txt, "field 'destinationTxt'");
    view = finder.findRequiredView(source, R.id.est_time_txt, "field 'estTimeTxt'");
    target.estTimeTxt = finder.castView(view, R.id.est_time_txt, "field 'estTimeTxt'");
    view = finder.findRequiredView(source, R.id.est_amount_txt, "field 'estAmountTxt'");
    target.estAmountTxt = finder.castView(view, R.id.est_amount_txt, "field 'estAmountTxt'");
    view = finder.findRequiredView(source, R.id.est_cut_amount_txt, "field 'estCutAmountTxt'");
    target.estCutAmountTxt = finder.castView(view, R.id.est_cut_amount_txt, "field 'estCutAmountTxt'");
    view = finder.findRequiredView(source, R.id.payment_txt, "field 'paymentTxt'");
    target.paymentTxt = finder.castView(view, R.id.payment_txt, "field 'paymentTxt'");
    view = finder.findRequiredView(source, R.id.payment_layout, "field 'paymentLayout'");
    target.paymentLayout = finder.castView(view, R.id.payment_layout, "field 'paymentLayout'");
    view = finder.findRequiredView(source, R.id.coupon_tx, "field 'couponTx'");
    target.couponTx = finder.castView(view, R.id.coupon_tx, "field 'couponTx'");
    view = finder.findRequiredView(source, R.id.ll_coupon, "field 'llCoupon'");
    target.llCoupon = finder.castView(view, R.id.ll_coupon, "field 'llCoupon'");
    view = finder.findRequiredView(source, R.id.confirm_txt, "field 'confirmTxt'");
    target.confirmTxt = finder.castView(view, R.id.confirm_txt, "field 'confirmTxt'");
    // The id finish fills an ImageView field of that name, which is separate from the Activity
    // method finish() that the activity also calls.
    view = finder.findRequiredView(source, R.id.finish, "field 'finish'");
    target.finish = finder.castView(view, R.id.finish, "field 'finish'");
    view = finder.findRequiredView(source, R.id.root, "field 'root'");
    target.root = finder.castView(view, R.id.root, "field 'root'");
    view = finder.findRequiredView(source, R.id.est_distance_txt, "field 'estDistanceTxt'");
    target.estDistanceTxt = finder.castView(view, R.id.est_distance_txt, "field 'estDistanceTxt'");
    view = finder.findRequiredView(source, R.id.car_image, "field 'carImage'");
    target.carImage = finder.castView(view, R.id.car_image, "field 'carImage'");
    view = finder.findRequiredView(source, R.id.car_name, "field 'carName'");
    target.carName = finder.castView(view, R.id.car_name, "field 'carName'");
    view = finder.findRequiredView(source, R.id.promo_code, "field 'promoCode'");
    target.promoCode = finder.castView(view, R.id.promo_code, "field 'promoCode'");
    view = finder.findRequiredView(source, R.id.image_layout, "field 'imageLayout'");
    target.imageLayout = finder.castView(view, R.id.image_layout, "field 'imageLayout'");
    view = finder.findRequiredView(source, R.id.llDropLayout, "field 'llDropLayout'");
    target.llDropLayout = finder.castView(view, R.id.llDropLayout, "field 'llDropLayout'");
    view = finder.findRequiredView(source, R.id.estimateHeaderText, "field 'estimateHeaderText'");
    target.estimateHeaderText = finder.castView(view, R.id.estimateHeaderText, "field 'estimateHeaderText'");
    view = finder.findRequiredView(source, R.id.tvOfSeats, "field 'tvOfSeats'");
    target.tvOfSeats = finder.castView(view, R.id.tvOfSeats, "field 'tvOfSeats'");
    view = finder.findRequiredView(source, R.id.llSelectSeats, "field 'llSelectSeats'");
    target.llSelectSeats = finder.castView(view, R.id.llSelectSeats, "field 'llSelectSeats'");
  }

  /**
   * Clears exactly the fields that bind assigned, in the same order, so the activity stops holding
   * its views. Reading any of them afterwards needs a new bind first.
   */
  @Override public void unbind(T target) {
    target.pickUpLocationTxt = null;
    target.destinationTxt = null;
    target.estTimeTxt = null;
    target.estAmountTxt = null;
    target.estCutAmountTxt = null;
    target.paymentTxt = null;
    target.paymentLayout = null;
    target.couponTx = null;
    target.llCoupon = null;
    target.confirmTxt = null;
    target.finish = null;
    target.root = null;
    target.estDistanceTxt = null;
    target.carImage = null;
    target.carName = null;
    target.promoCode = null;
    target.imageLayout = null;
    target.llDropLayout = null;
    target.estimateHeaderText = null;
    target.tvOfSeats = null;
    target.llSelectSeats = null;
  }
}
