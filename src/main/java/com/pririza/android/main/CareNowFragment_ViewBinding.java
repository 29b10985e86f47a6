/*
 * Binds CareNowFragment's title, 911 link and back views, and wraps the single call-now button in
 * a list for the @BindViews field. unbind clears every field and refuses a second call.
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

public class CareNowFragment_ViewBinding implements Unbinder {
  private CareNowFragment target;

  @UiThread
  public CareNowFragment_ViewBinding(CareNowFragment target, View source) {
    this.target = target;

    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mCall911TexView = Utils.findRequiredViewAsType(source, R.id.care_now_call_911_textview, "field 'mCall911TexView'", TextView.class);
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
    // The required lookup throws rather than returning null, so the filtered list always holds
    // exactly that one button.
    target.mCareNowButtons = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.care_line_call_now_button, "field 'mCareNowButtons'", ImageView.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    CareNowFragment target = this.target;
    // A second unbind throws here, because the target is nulled on the next line.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleText = null;
    target.mCall911TexView = null;
    target.mBackButton = null;
    target.mCareNowButtons = null;
  }
}
