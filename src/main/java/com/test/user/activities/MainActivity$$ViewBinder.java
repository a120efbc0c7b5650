/*
 * Wires the views of MainActivity's layout into the activity's fields and later clears them,
 * through ButterKnife's ViewBinder contract. bind walks a fixed list of resource ids. For each one
 * it asks the Finder to locate the view inside the given source, casts it to the type of the
 * matching field on the target, and assigns it. unbind sets each field that bind assigns back to
 * null, so both methods share one field list and must be kept in step. bind has to run once the
 * layout holding these ids is in place, and unbind once the target no longer needs the views.
 */
package com.test.user.activities;

import android.view.View;

import com.test.user.R;

/**
 * The type parameter lets one binder serve MainActivity or any subclass of it. Every field it
 * touches must be reachable from this package, so none of them can be private.
 */
public class MainActivity$$ViewBinder<T extends com.test.user.activities.MainActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  /**
   * finder decides how an id is looked up in source, so the same body works for whatever kind of
   * container the caller's Finder handles. Each id gets two calls. findRequiredView throws an
   * exception naming the quoted field when the id is absent, and castView does the same when the
   * found view is not of the field's type. The steps run in sequence with no rollback, so a
   * failure partway leaves earlier fields assigned and later ones untouched.
   */
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    // Scratch holder reused for every lookup; its value only matters between a find call and the
    // cast that follows it.
    View view;
    // The third argument is only text for error messages. A typo here would not break binding, but
    // it would point a failure report at the wrong field.
    view = finder.findRequiredView(source, R.id.favourite_layout, "field 'favouriteLayout'");
    // castView's result type is inferred from the field being assigned, so changing
    // favouriteLayout's declared type changes the check made here without touching this line. The
    // id passed must match the one used in the find call just above.
    target.favouriteLayout = finder.castView(view, R.id.favourite_layout, "field 'favouriteLayout'");
    view = finder.findRequiredView(source, R.id.top_layout, "field 'topLayout'");
    target.topLayout = finder.castView(view, R.id.top_layout, "field 'topLayout'");
    view = finder.findRequiredView(source, R.id.home, "field 'home'");
    target.home = finder.castView(view, R.id.home, "field 'home'");
    view = finder.findRequiredView(source, R.id.work, "field 'work'");
    target.work = finder.castView(view, R.id.work, "field 'work'");
    view = finder.findRequiredView(source, R.id.others, "field 'others'");
    target.others = finder.castView(view, R.id.others, "field 'others'");
    view = finder.findRequiredView(source, R.id.radio, "field 'radio'");
    target.radio = finder.castView(view, R.id.radio, "field 'radio'");
    view = finder.findRequiredView(source, R.id.fav_address, "field 'favAddress'");
    target.favAddress = finder.castView(view, R.id.fav_address, "field 'favAddress'");
    view = finder.findRequiredView(source, R.id.cancel_fav, "field 'cancelFav'");
    target.cancelFav = finder.castView(view, R.id.cancel_fav, "field 'cancelFav'");
    view = finder.findRequiredView(source, R.id.save, "field 'save'");
    target.save = finder.castView(view, R.id.save, "field 'save'");
    // If drawer_layout is missing, binding stops here and none of the menu fields below are set,
    // so code handling a failed bind cannot assume any of them.
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawerLayout'");
    target.drawerLayout = finder.castView(view, R.id.drawer_layout, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.menu_btn, "field 'menuBtn'");
    target.menuBtn = finder.castView(view, R.id.menu_btn, "field 'menuBtn'");
    view = finder.findRequiredView(source, R.id.pick_address_txt, "field 'pickAddressTxt'");
    target.pickAddressTxt = finder.castView(view, R.id.pick_address_txt, "field 'pickAddressTxt'");
    view = finder.findRequiredView(source, R.id.pick_layout, "field 'pickLayout'");
    target.pickLayout = finder.castView(view, R.id.pick_layout, "field 'pickLayout'");
    view = finder.findRequiredView(source, R.id.drop_address_txt, "field 'dropAddressTxt'");
    target.dropAddressTxt = finder.castView(view, R.id.drop_address_txt, "field 'dropAddressTxt'");
    view = finder.findRequiredView(source, R.id.drop_layout, "field 'dropLayout'");
    target.dropLayout = finder.castView(view, R.id.drop_layout, "field 'dropLayout'");
    view = finder.findRequiredView(source, R.id.dotted_line, "field 'dottedLine'");
    target.dottedLine = finder.castView(view, R.id.dotted_line, "field 'dottedLine'");
    view = finder.findRequiredView(source, R.id.pin_color, "field 'pinColor'");
    target.pinColor = finder.castView(view, R.id.pin_color, "field 'pinColor'");
    // The three profile views are found through the same source as the rest. They must therefore
    // already be in the hierarchy when bind runs, not added afterwards.
    view = finder.findRequiredView(source, R.id.iv_profile_pic, "field 'ivProfilePic'");
    target.ivProfilePic = finder.castView(view, R.id.iv_profile_pic, "field 'ivProfilePic'");
    view = finder.findRequiredView(source, R.id.tv_name, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tv_name, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tv_phone_number, "field 'tvPhoneNumber'");
    target.tvPhoneNumber = finder.castView(view, R.id.tv_phone_number, "field 'tvPhoneNumber'");
    view = finder.findRequiredView(source, R.id.profile_menu_btn, "field 'profileMenuBtn'");
    target.profileMenuBtn = finder.castView(view, R.id.profile_menu_btn, "field 'profileMenuBtn'");
    view = finder.findRequiredView(source, R.id.trips_menu_btn, "field 'tripsMenuBtn'");
    target.tripsMenuBtn = finder.castView(view, R.id.trips_menu_btn, "field 'tripsMenuBtn'");
    view = finder.findRequiredView(source, R.id.payment_menu_btn, "field 'paymentMenuBtn'");
    target.paymentMenuBtn = finder.castView(view, R.id.payment_menu_btn, "field 'paymentMenuBtn'");
    view = finder.findRequiredView(source, R.id.rate_card_menu_btn, "field 'rateCardMenuBtn'");
    target.rateCardMenuBtn = finder.castView(view, R.id.rate_card_menu_btn, "field 'rateCardMenuBtn'");
    view = finder.findRequiredView(source, R.id.wallet_btn, "field 'walletBtn'");
    target.walletBtn = finder.castView(view, R.id.wallet_btn, "field 'walletBtn'");
    view = finder.findRequiredView(source, R.id.refer_menu_btn, "field 'referMenuBtn'");
    target.referMenuBtn = finder.castView(view, R.id.refer_menu_btn, "field 'referMenuBtn'");
    view = finder.findRequiredView(source, R.id.notification_menu_btn, "field 'notificationMenuBtn'");
    target.notificationMenuBtn = finder.castView(view, R.id.notification_menu_btn, "field 'notificationMenuBtn'");
    view = finder.findRequiredView(source, R.id.settings_menu_btn, "field 'settingsMenuBtn'");
    target.settingsMenuBtn = finder.castView(view, R.id.settings_menu_btn, "field 'settingsMenuBtn'");
    view = finder.findRequiredView(source, R.id.language_menu_btn, "field 'languageMenuBtn'");
    target.languageMenuBtn = finder.castView(view, R.id.language_menu_btn, "field 'languageMenuBtn'");
    view = finder.findRequiredView(source, R.id.report_issue_menu_btn, "field 'reportIssueMenuBtn'");
    target.reportIssueMenuBtn = finder.castView(view, R.id.report_issue_menu_btn, "field 'reportIssueMenuBtn'");
    view = finder.findRequiredView(source, R.id.customer_support, "field 'customerSupport'");
    target.customerSupport = finder.castView(view, R.id.customer_support, "field 'customerSupport'");
    view = finder.findRequiredView(source, R.id.call_support_menu_btn, "field 'callSupportMenuBtn'");
    target.callSupportMenuBtn = finder.castView(view, R.id.call_support_menu_btn, "field 'callSupportMenuBtn'");
    view = finder.findRequiredView(source, R.id.terms_and_condition_menu_btn, "field 'termsAndConditionMenuBtn'");
    target.termsAndConditionMenuBtn = finder.castView(view, R.id.terms_and_condition_menu_btn, "field 'termsAndConditionMenuBtn'");
    view = finder.findRequiredView(source, R.id.about_menu_btn, "field 'aboutMenuBtn'");
    target.aboutMenuBtn = finder.castView(view, R.id.about_menu_btn, "field 'aboutMenuBtn'");
    // loginBtn is required like every other view here, so a layout without it makes bind throw
    // rather than leave the field null.
    view = finder.findRequiredView(source, R.id.login_btn, "field 'loginBtn'");
    target.loginBtn = finder.castView(view, R.id.login_btn, "field 'loginBtn'");
    view = finder.findRequiredView(source, R.id.pick_fav_image, "field 'pickFavImage'");
    target.pickFavImage = finder.castView(view, R.id.pick_fav_image, "field 'pickFavImage'");
    view = finder.findRequiredView(source, R.id.drop_fav_image, "field 'dropFavImage'");
    target.dropFavImage = finder.castView(view, R.id.drop_fav_image, "field 'dropFavImage'");
    view = finder.findRequiredView(source, R.id.bottom_layout, "field 'bottomLayout'");
    target.bottomLayout = finder.castView(view, R.id.bottom_layout, "field 'bottomLayout'");
    view = finder.findRequiredView(source, R.id.address_name, "field 'addressName'");
    target.addressName = finder.castView(view, R.id.address_name, "field 'addressName'");
    view = finder.findRequiredView(source, R.id.placeholder, "field 'placeholder'");
    target.placeholder = finder.castView(view, R.id.placeholder, "field 'placeholder'");
    view = finder.findRequiredView(source, R.id.ride_later, "field 'rideLater'");
    target.rideLater = finder.castView(view, R.id.ride_later, "field 'rideLater'");
    view = finder.findRequiredView(source, R.id.ride_now, "field 'rideNow'");
    target.rideNow = finder.castView(view, R.id.ride_now, "field 'rideNow'");
    view = finder.findRequiredView(source, R.id.loading_layout, "field 'loadingLayout'");
    target.loadingLayout = finder.castView(view, R.id.loading_layout, "field 'loadingLayout'");
    // Only the lookup and the cast happen here. No listener or animation is set up, so any
    // configuration of these views is left to the target after bind returns.
    view = finder.findRequiredView(source, R.id.pulsator, "field 'pulsator'");
    target.pulsator = finder.castView(view, R.id.pulsator, "field 'pulsator'");
    view = finder.findRequiredView(source, R.id.cancel, "field 'cancel'");
    target.cancel = finder.castView(view, R.id.cancel, "field 'cancel'");
    view = finder.findRequiredView(source, R.id.alpha_center, "field 'alphaCenter'");
    target.alphaCenter = finder.castView(view, R.id.alpha_center, "field 'alphaCenter'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.initial_loading_layout, "field 'initialLoadingLayout'");
    target.initialLoadingLayout = finder.castView(view, R.id.initial_loading_layout, "field 'initialLoadingLayout'");
    // The id and the field share the spelling initial_plusator and initialPlusator. Renaming
    // either side alone makes the R.id reference or the field assignment fail to compile.
    view = finder.findRequiredView(source, R.id.initial_plusator, "field 'initialPlusator'");
    target.initialPlusator = finder.castView(view, R.id.initial_plusator, "field 'initialPlusator'");
    view = finder.findRequiredView(source, R.id.loading_ride_type_text, "field 'loadingRideTypeText'");
    target.loadingRideTypeText = finder.castView(view, R.id.loading_ride_type_text, "field 'loadingRideTypeText'");
    view = finder.findRequiredView(source, R.id.ride_now_btn, "field 'rideNowBtn'");
    target.rideNowBtn = finder.castView(view, R.id.ride_now_btn, "field 'rideNowBtn'");
    view = finder.findRequiredView(source, R.id.favourite_driver_button, "field 'favouriteDriverButton'");
    target.favouriteDriverButton = finder.castView(view, R.id.favourite_driver_button, "field 'favouriteDriverButton'");
    view = finder.findRequiredView(source, R.id.ride_later_clock, "field 'rideLaterClock'");
    target.rideLaterClock = finder.castView(view, R.id.ride_later_clock, "field 'rideLaterClock'");
    view = finder.findRequiredView(source, R.id.package_selector_layout, "field 'packageSelectorLayout'");
    target.packageSelectorLayout = finder.castView(view, R.id.package_selector_layout, "field 'packageSelectorLayout'");
    view = finder.findRequiredView(source, R.id.package_name_txt, "field 'packageNameTxt'");
    target.packageNameTxt = finder.castView(view, R.id.package_name_txt, "field 'packageNameTxt'");
    view = finder.findRequiredView(source, R.id.gps_btn, "field 'gpsBtn'");
    target.gpsBtn = finder.castView(view, R.id.gps_btn, "field 'gpsBtn'");
    view = finder.findRequiredView(source, R.id.position_progress, "field 'positionProgress'");
    target.positionProgress = finder.castView(view, R.id.position_progress, "field 'positionProgress'");
    view = finder.findRequiredView(source, R.id.gps_img, "field 'gpsImg'");
    target.gpsImg = finder.castView(view, R.id.gps_img, "field 'gpsImg'");
    view = finder.findRequiredView(source, R.id.initial_loading_text, "field 'initialLoadingText'");
    target.initialLoadingText = finder.castView(view, R.id.initial_loading_text, "field 'initialLoadingText'");
    // layout_sliing_button keeps its underscore spelling in the id, the field and the quoted
    // description, unlike the camel-case names around it.
    view = finder.findRequiredView(source, R.id.layout_sliing_button, "field 'layout_sliing_button'");
    target.layout_sliing_button = finder.castView(view, R.id.layout_sliing_button, "field 'layout_sliing_button'");
    // The two seat selectors have distinct ids and separate fields, so the layout needs its own
    // entry for each one.
    view = finder.findRequiredView(source, R.id.rlSelect1Seat, "field 'rlSelect1Seat'");
    target.rlSelect1Seat = finder.castView(view, R.id.rlSelect1Seat, "field 'rlSelect1Seat'");
    view = finder.findRequiredView(source, R.id.rlSelect2Seat, "field 'rlSelect2Seat'");
    target.rlSelect2Seat = finder.castView(view, R.id.rlSelect2Seat, "field 'rlSelect2Seat'");
    // llStops and tvStops are the last pair, so a missing stops view only surfaces after every
    // earlier lookup has already succeeded and been assigned.
    view = finder.findRequiredView(source, R.id.llStops, "field 'llStops'");
    target.llStops = finder.castView(view, R.id.llStops, "field 'llStops'");
    view = finder.findRequiredView(source, R.id.tvStops, "field 'tvStops'");
    target.tvStops = finder.castView(view, R.id.tvStops, "field 'tvStops'");
  }

  /**
   * Drops the target's references to the bound views so they can be reclaimed once the layout is
   * gone. It looks nothing up, so it also runs after a partial bind and simply nulls fields that
   * may already be null.
   */
  @Override public void unbind(T target) {
    // The order here mirrors bind but is not required, since each assignment is independent. What
    // matters is that every field bind sets also appears in this list.
    target.favouriteLayout = null;
    target.topLayout = null;
    target.home = null;
    target.work = null;
    target.others = null;
    target.radio = null;
    target.favAddress = null;
    target.cancelFav = null;
    target.save = null;
    target.drawerLayout = null;
    target.menuBtn = null;
    target.pickAddressTxt = null;
    target.pickLayout = null;
    target.dropAddressTxt = null;
    target.dropLayout = null;
    target.dottedLine = null;
    target.pinColor = null;
    target.ivProfilePic = null;
    target.tvName = null;
    target.tvPhoneNumber = null;
    target.profileMenuBtn = null;
    target.tripsMenuBtn = null;
    target.paymentMenuBtn = null;
    target.rateCardMenuBtn = null;
    target.walletBtn = null;
    target.referMenuBtn = null;
    target.notificationMenuBtn = null;
    target.settingsMenuBtn = null;
    target.languageMenuBtn = null;
    target.reportIssueMenuBtn = null;
    target.customerSupport = null;
    target.callSupportMenuBtn = null;
    target.termsAndConditionMenuBtn = null;
    target.aboutMenuBtn = null;
    target.loginBtn = null;
    target.pickFavImage = null;
    target.dropFavImage = null;
    target.bottomLayout = null;
    target.addressName = null;
    target.placeholder = null;
    target.rideLater = null;
    target.rideNow = null;
    target.loadingLayout = null;
    target.pulsator = null;
    target.cancel = null;
    target.alphaCenter = null;
    target.progressBar = null;
    target.initialLoadingLayout = null;
    target.initialPlusator = null;
    target.loadingRideTypeText = null;
    target.rideNowBtn = null;
    target.favouriteDriverButton = null;
    target.rideLaterClock = null;
    target.packageSelectorLayout = null;
    target.packageNameTxt = null;
    target.gpsBtn = null;
    target.positionProgress = null;
    target.gpsImg = null;
    target.initialLoadingText = null;
    target.layout_sliing_button = null;
    target.rlSelect1Seat = null;
    target.rlSelect2Seat = null;
    target.llStops = null;
    // After this line the target must not dereference any of these fields until bind runs again,
    // or it will hit a NullPointerException.
    target.tvStops = null;
  }
}
