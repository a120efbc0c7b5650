/*
 * Generated binder that fills the four view fields of a PaymentOptions activity from its layout
 * and clears them again. bind looks each view up by id through the finder, which fails if the view
 * is absent, then casts it to the field's type; the quoted text names the field in that error.
 */
package com.test.user.activities.paymentOptions;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.sam.placer.PlaceHolderView;
import com.test.user.R;

public class PaymentOptions$$ViewBinder<T extends com.test.user.activities.paymentOptions.PaymentOptions> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.llBack, "field 'llBack'");
    target.llBack = (LinearLayout) finder.castView(view, R.id.llBack, "field 'llBack'");
    view = finder.findRequiredView(source, R.id.place_holder, "field 'place_holder'");
    target.place_holder = (PlaceHolderView) finder.castView(view, R.id.place_holder, "field 'place_holder'");
    view = finder.findRequiredView(source, R.id.cardAddpayment, "field 'cardAddpayment'");
    target.cardAddpayment = (CardView) finder.castView(view, R.id.cardAddpayment, "field 'cardAddpayment'");
    view = finder.findRequiredView(source, R.id.swiperefreshLayout, "field 'swiperefreshLayout'");
    target.swiperefreshLayout = (SwipeRefreshLayout) finder.castView(view, R.id.swiperefreshLayout, "field 'swiperefreshLayout'");
  }

  /**
   * Clearing the fields after the views are gone drops the activity's references to them.
   */
  @Override
  public void unbind(T target) {
    target.llBack = null;
    target.place_holder = null;
    target.cardAddpayment = null;
    target.swiperefreshLayout = null;
  }
}
