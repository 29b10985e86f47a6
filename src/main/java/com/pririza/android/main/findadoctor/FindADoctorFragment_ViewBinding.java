/*
 * Binds the search fragment's six view fields from its inflated layout and clears them again. The
 * constructor writes each looked-up view directly into the fragment's package-visible fields and
 * fails with an exception if an ID is missing or the view has the wrong class. unbind nulls the
 * fields and throws on a second call, because it uses the cleared target reference to detect
 * repeats.
 */
package com.pririza.android.main.findadoctor;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririza.android.R;

public class FindADoctorFragment_ViewBinding implements Unbinder {
  private FindADoctorFragment target;

  @UiThread
  public FindADoctorFragment_ViewBinding(FindADoctorFragment target, View source) {
    this.target = target;

    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
    // These button IDs must match the IDs that the fragment's onClick switches on; otherwise a
    // click matches no case and does nothing.
    target.mSearchButton = Utils.findRequiredViewAsType(source, R.id.find_a_doctor_seach_button, "field 'mSearchButton'", Button.class);
    target.mResetButton = Utils.findRequiredViewAsType(source, R.id.find_a_doctor_reset_button, "field 'mResetButton'", Button.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mNameEditText = Utils.findRequiredViewAsType(source, R.id.find_a_doctor_name_text, "field 'mNameEditText'", EditText.class);
    target.mPracticeEditText = Utils.findRequiredViewAsType(source, R.id.find_a_doctor_practice_text, "field 'mPracticeEditText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FindADoctorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackButton = null;
    target.mSearchButton = null;
    target.mResetButton = null;
    target.mTitleText = null;
    target.mNameEditText = null;
    target.mPracticeEditText = null;
  }
}
