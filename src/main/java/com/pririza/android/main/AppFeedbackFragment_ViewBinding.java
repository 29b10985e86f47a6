/*
 * Fills and clears AppFeedbackFragment's view fields. The constructor finds each id in the
 * inflated layout and casts it to the field's type, failing with an error that names the field if
 * the view is missing or of another type. unbind nulls every field so the fragment stops holding
 * the views.
 */
package com.pririza.android.main;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririza.android.R;

public class AppFeedbackFragment_ViewBinding implements Unbinder {
  private AppFeedbackFragment target;

  /**
   * Must run on the UI thread. Fields are bound in the order listed, so a missing view stops
   * binding at that field.
   */
  @UiThread
  public AppFeedbackFragment_ViewBinding(AppFeedbackFragment target, View source) {
    this.target = target;

    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
    target.mSubmitButton = Utils.findRequiredViewAsType(source, R.id.app_feedback_submit_button, "field 'mSubmitButton'", Button.class);
    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.app_feedback_area_spinner, "field 'mSpinner'", Spinner.class);
    target.mFeedbackNameText = Utils.findRequiredViewAsType(source, R.id.app_feedback_name_text, "field 'mFeedbackNameText'", EditText.class);
    target.mFeedbackEmailText = Utils.findRequiredViewAsType(source, R.id.app_feedback_email_text, "field 'mFeedbackEmailText'", EditText.class);
    target.mPhoneNumText = Utils.findRequiredViewAsType(source, R.id.app_feedback_phone_text, "field 'mPhoneNumText'", EditText.class);
    target.mFeedbackText = Utils.findRequiredViewAsType(source, R.id.app_feedback_text, "field 'mFeedbackText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AppFeedbackFragment target = this.target;
    // Only one unbind is allowed. The target is cleared on the next line, so a second call throws
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleText = null;
    target.mBackButton = null;
    target.mSubmitButton = null;
    target.mSpinner = null;
    target.mFeedbackNameText = null;
    target.mFeedbackEmailText = null;
    target.mPhoneNumText = null;
    target.mFeedbackText = null;
  }
}
