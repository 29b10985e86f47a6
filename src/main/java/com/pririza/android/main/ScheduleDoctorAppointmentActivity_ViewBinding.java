/*
 * Binds the eight view fields of ScheduleDoctorAppointmentActivity by id and type, and nulls them
 * on unbind. The one-argument constructor uses the activity window's decor view as the root, so
 * setContentView must run before binding, which is the order onCreate follows.
 */
package com.pririza.android.main;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririza.android.R;

public class ScheduleDoctorAppointmentActivity_ViewBinding implements Unbinder {
  private ScheduleDoctorAppointmentActivity target;

  @UiThread
  public ScheduleDoctorAppointmentActivity_ViewBinding(ScheduleDoctorAppointmentActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ScheduleDoctorAppointmentActivity_ViewBinding(ScheduleDoctorAppointmentActivity target,
      View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of the wrong type fails at bind time, and
    // the quoted field name identifies the failing field.
    target.mScheduleWebView = Utils.findRequiredViewAsType(source, R.id.schedule_doctor_appointment_web_view, "field 'mScheduleWebView'", WebView.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
    target.mNovantIcon = Utils.findRequiredViewAsType(source, R.id.schedule_doctor_appointment_novant_icon, "field 'mNovantIcon'", ImageView.class);
    target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.schedule_doctor_appointment_name_text_view, "field 'mNameTextView'", TextView.class);
    target.mOfficeTextView = Utils.findRequiredViewAsType(source, R.id.schedule_doctor_appointment_office_text_view, "field 'mOfficeTextView'", TextView.class);
    target.mDistanceTextView = Utils.findRequiredViewAsType(source, R.id.schedule_doctor_appointment_distance_text_view, "field 'mDistanceTextView'", TextView.class);
    target.mAddressTextView = Utils.findRequiredViewAsType(source, R.id.schedule_doctor_appointment_address_text_view, "field 'mAddressTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScheduleDoctorAppointmentActivity target = this.target;
    // target is nulled before the fields are cleared, so any second unbind throws instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind, every bound field on the activity is null, so code that runs later must not
    // touch these views.
    target.mScheduleWebView = null;
    target.mTitleText = null;
    target.mBackButton = null;
    target.mNovantIcon = null;
    target.mNameTextView = null;
    target.mOfficeTextView = null;
    target.mDistanceTextView = null;
    target.mAddressTextView = null;
  }
}
