/*
 * Binds the thank-you fragment's title and back views from its layout and clears them on unbind.
 * Each lookup fails with an error naming the field if the view is missing or of the wrong type.
 */
package com.pririza.android.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririza.android.R;

public class AppFeedbackThankYouFragment_ViewBinding implements Unbinder {
  private AppFeedbackThankYouFragment target;

  @UiThread
  public AppFeedbackThankYouFragment_ViewBinding(AppFeedbackThankYouFragment target, View source) {
    this.target = target;

    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AppFeedbackThankYouFragment target = this.target;
    // A second unbind throws here, because the target is nulled right after this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleText = null;
    target.mBackButton = null;
  }
}
