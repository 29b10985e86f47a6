/*
 * Fills the back button and title fields of an UrgentCareFragment from its inflated layout when it
 * is constructed. unbind sets them back to null, so the fragment holds no views after its layout
 * is gone.
 */
package com.pririza.android.main.urgentcares;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririza.android.R;

/**
 * Binds the @BindView fields of UrgentCareFragment, which ButterKnife.bind finds by this class name.
 */
public class UrgentCareFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; null here means unbind has already run.
   */
  private UrgentCareFragment target;

  @UiThread
  public UrgentCareFragment_ViewBinding(UrgentCareFragment target, View source) {
    this.target = target;

    // Throws if source lacks the id or holds a different view type, so layout mistakes fail at
    // bind time.
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UrgentCareFragment target = this.target;
    // A second unbind throws rather than passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackButton = null;
    target.mTitleText = null;
  }
}
