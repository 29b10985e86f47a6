/*
 * Connects LocationDetailFragment's @BindView fields to the views of an inflated layout, then
 * releases them on request. The constructor looks up each of the nineteen IDs in source and
 * assigns the typed view to the matching field of target. unbind nulls those same nineteen fields
 * and drops the target reference, so after it runs the fragment no longer holds any of the
 * layout's views.
 */
package com.pririza.android.main;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririza.android.R;

public class LocationDetailFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bindings are active; unbind sets it to null, and that null is how a repeated
   * unbind is detected.
   */
  private LocationDetailFragment target;

  @UiThread
  public LocationDetailFragment_ViewBinding(LocationDetailFragment target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field through the description string if the
    // ID is missing from source or the view is not of the given class, so a layout change that
    // drops one of these IDs breaks binding at once.
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mLocDetailsFavoritesTextView = Utils.findRequiredViewAsType(source, R.id.location_details_favorites_textview, "field 'mLocDetailsFavoritesTextView'", TextView.class);
    target.mLocDetailsWaitTimesTextView = Utils.findRequiredViewAsType(source, R.id.location_details_wait_times_textview, "field 'mLocDetailsWaitTimesTextView'", TextView.class);
    target.mLocDetailsCallTextView = Utils.findRequiredViewAsType(source, R.id.location_details_call_textview, "field 'mLocDetailsCallTextView'", TextView.class);
    target.mLocDetailsGetDirectionsTextView = Utils.findRequiredViewAsType(source, R.id.location_details_get_directions_textview, "field 'mLocDetailsGetDirectionsTextView'", TextView.class);
    target.mLocDetailsHolPlaceTextView = Utils.findRequiredViewAsType(source, R.id.location_details_hold_place_textview, "field 'mLocDetailsHolPlaceTextView'", TextView.class);
    target.mLocDetailsNameTextView = Utils.findRequiredViewAsType(source, R.id.location_details_facility_name_textview, "field 'mLocDetailsNameTextView'", TextView.class);
    target.mLocDetailsAddressLine1TextView = Utils.findRequiredViewAsType(source, R.id.location_details_facility_address_line1_textview, "field 'mLocDetailsAddressLine1TextView'", TextView.class);
    target.mLocDetailsAddressLine2TextView = Utils.findRequiredViewAsType(source, R.id.location_details_facility_address_line2_textview, "field 'mLocDetailsAddressLine2TextView'", TextView.class);
    target.mLocDetailsCareNowTextView = Utils.findRequiredViewAsType(source, R.id.location_details_care_now_textview, "field 'mLocDetailsCareNowTextView'", TextView.class);
    target.mLocDetailsHoursTextview = Utils.findRequiredViewAsType(source, R.id.location_details_hours_textview, "field 'mLocDetailsHoursTextview'", TextView.class);
    target.mLocDetailsWebsiteTextView = Utils.findRequiredViewAsType(source, R.id.location_details_website_textview, "field 'mLocDetailsWebsiteTextView'", TextView.class);
    target.mLocDetailsWhoWeAreTextView = Utils.findRequiredViewAsType(source, R.id.location_details_who_we_are_textview, "field 'mLocDetailsWhoWeAreTextView'", TextView.class);
    target.mFacilityMapTextView = Utils.findRequiredViewAsType(source, R.id.location_details_facility_map_textview, "field 'mFacilityMapTextView'", TextView.class);
    target.mCampusMapTextView = Utils.findRequiredViewAsType(source, R.id.location_details_campus_map_textview, "field 'mCampusMapTextView'", TextView.class);
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
    target.mFacilityImageView = Utils.findRequiredViewAsType(source, R.id.location_details_facility_imageview, "field 'mFacilityImageView'", ImageView.class);
    target.mLocDetailsPhoneButton = Utils.findRequiredViewAsType(source, R.id.location_details_phone_button, "field 'mLocDetailsPhoneButton'", Button.class);
    target.mWhoWeAreLayout = Utils.findRequiredViewAsType(source, R.id.location_detail_who_we_are_layout, "field 'mWhoWeAreLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LocationDetailFragment target = this.target;
    // A second call finds target already null and throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so this binding no longer points at the fragment
    // even while the fields are being reset.
    this.target = null;

    // Nulls every field set in the constructor, in the same order, so none of the fragment's
    // references keeps a view alive after unbinding.
    target.mTitleText = null;
    target.mLocDetailsFavoritesTextView = null;
    target.mLocDetailsWaitTimesTextView = null;
    target.mLocDetailsCallTextView = null;
    target.mLocDetailsGetDirectionsTextView = null;
    target.mLocDetailsHolPlaceTextView = null;
    target.mLocDetailsNameTextView = null;
    target.mLocDetailsAddressLine1TextView = null;
    target.mLocDetailsAddressLine2TextView = null;
    target.mLocDetailsCareNowTextView = null;
    target.mLocDetailsHoursTextview = null;
    target.mLocDetailsWebsiteTextView = null;
    target.mLocDetailsWhoWeAreTextView = null;
    target.mFacilityMapTextView = null;
    target.mCampusMapTextView = null;
    target.mBackButton = null;
    target.mFacilityImageView = null;
    target.mLocDetailsPhoneButton = null;
    target.mWhoWeAreLayout = null;
  }
}
