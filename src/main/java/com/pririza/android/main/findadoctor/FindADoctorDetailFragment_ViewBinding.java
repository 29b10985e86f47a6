/*
 * Binds the doctor detail fragment's view fields to the views of an inflated layout, then clears
 * them again. The constructor looks up each view in the source hierarchy by resource ID and writes
 * it, cast to the requested widget class, straight into the target fragment's fields, so those
 * fields must be visible within the package. unbind must come after the constructor and may run
 * only once: it drops the stored fragment reference first and then nulls every field the
 * constructor set. The target reference is the only state kept between the two calls.
 */
package com.pririza.android.main.findadoctor;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririza.android.R;

public class FindADoctorDetailFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled. The constructor sets it and unbind clears it, and unbind
   * uses null here to detect a repeated call.
   */
  private FindADoctorDetailFragment target;

  /**
   * Runs on the main thread once source has been inflated with the detail layout. Each lookup
   * fails with an exception that carries its quoted field description if the ID is absent or the
   * view is not the requested class. A layout missing any of these 24 IDs therefore fails right
   * away instead of leaving a null field for later code to trip over.
   */
  @UiThread
  public FindADoctorDetailFragment_ViewBinding(FindADoctorDetailFragment target, View source) {
    this.target = target;

    // The title and back button use the same title bar IDs that the search fragment binds, not
    // doctor_details IDs, so the detail layout must contain that title bar too.
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
    target.mDoctorPhotoImageView = Utils.findRequiredViewAsType(source, R.id.doctor_details_photo_image_view, "field 'mDoctorPhotoImageView'", ImageView.class);
    target.mMyChartImageView = Utils.findRequiredViewAsType(source, R.id.doctor_details_my_chart_image_view, "field 'mMyChartImageView'", ImageView.class);
    target.mWebSiteTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_website_text_view, "field 'mWebSiteTextView'", TextView.class);
    target.mFavoritesTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_favorites_text_view, "field 'mFavoritesTextView'", TextView.class);
    target.mGetDirectionsTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_get_directions_text_view, "field 'mGetDirectionsTextView'", TextView.class);
    target.mCallTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_call_text_view, "field 'mCallTextView'", TextView.class);
    target.mFaceBookTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_facebook_text_view, "field 'mFaceBookTextView'", TextView.class);
    target.mVideosTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_videos_text_view, "field 'mVideosTextView'", TextView.class);
    target.mAppointmentRequestTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_appointment_request_text_view, "field 'mAppointmentRequestTextView'", TextView.class);
    target.mNovantIcon = Utils.findRequiredViewAsType(source, R.id.doctor_details_novant_icon, "field 'mNovantIcon'", ImageView.class);
    target.mDoctorAppointmentNameTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_name_text_view, "field 'mDoctorAppointmentNameTextView'", TextView.class);
    target.mofficeTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_office_text_view, "field 'mofficeTextView'", TextView.class);
    target.mAddressTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_address_textview, "field 'mAddressTextView'", TextView.class);
    target.mSpecialtiesTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_specialties_text_view, "field 'mSpecialtiesTextView'", TextView.class);
    // Section containers are bound as LinearLayout or RelativeLayout. If a view's type changes in
    // the layout XML, the class passed here and the field's declared type must change together, or
    // the lookup fails.
    target.mActiveStaffLinearLayout = Utils.findRequiredViewAsType(source, R.id.doctor_details_active_staff_linear_layout, "field 'mActiveStaffLinearLayout'", LinearLayout.class);
    target.mStaff1TextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_staff1_text_view, "field 'mStaff1TextView'", TextView.class);
    target.mOtherLocationsLayout = Utils.findRequiredViewAsType(source, R.id.doctor_details_other_locations_layout, "field 'mOtherLocationsLayout'", RelativeLayout.class);
    target.mOtherLocationsLinearLayout = Utils.findRequiredViewAsType(source, R.id.doctor_details_other_locations_linear_layout, "field 'mOtherLocationsLinearLayout'", LinearLayout.class);
    target.mEducationLayout = Utils.findRequiredViewAsType(source, R.id.doctor_details_education_layout, "field 'mEducationLayout'", LinearLayout.class);
    target.mEducationTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_education_textview, "field 'mEducationTextView'", TextView.class);
    target.mResdiencyLayout = Utils.findRequiredViewAsType(source, R.id.doctor_details_residency_layout, "field 'mResdiencyLayout'", LinearLayout.class);
    target.mResidencyTextView = Utils.findRequiredViewAsType(source, R.id.doctor_details_residency_textview, "field 'mResidencyTextView'", TextView.class);
  }

  /**
   * Copies the reference into a local before clearing it, so the fields can still be nulled
   * through the local. A second call finds null and throws IllegalStateException.
   */
  @Override
  @CallSuper
  public void unbind() {
    FindADoctorDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these releases the fragment's hold on the old view tree. After this the fragment
    // must not use any of these fields until a new binding is made.
    target.mTitleText = null;
    target.mBackButton = null;
    target.mDoctorPhotoImageView = null;
    target.mMyChartImageView = null;
    target.mWebSiteTextView = null;
    target.mFavoritesTextView = null;
    target.mGetDirectionsTextView = null;
    target.mCallTextView = null;
    target.mFaceBookTextView = null;
    target.mVideosTextView = null;
    target.mAppointmentRequestTextView = null;
    target.mNovantIcon = null;
    target.mDoctorAppointmentNameTextView = null;
    target.mofficeTextView = null;
    target.mAddressTextView = null;
    target.mSpecialtiesTextView = null;
    target.mActiveStaffLinearLayout = null;
    target.mStaff1TextView = null;
    target.mOtherLocationsLayout = null;
    target.mOtherLocationsLinearLayout = null;
    target.mEducationLayout = null;
    target.mEducationTextView = null;
    target.mResdiencyLayout = null;
    target.mResidencyTextView = null;
  }
}
