/*
 * Fills the map button, back button and title fields of a WaitTimesFragment from its inflated
 * layout when it is constructed. unbind sets them back to null, so the fragment keeps no views
 * after its layout is gone.
 */
package com.pririza.android.main.waittimes;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririza.android.R;

/**
 * Binds the @BindView fields of WaitTimesFragment, which ButterKnife.bind finds by this class name.
 */
public class WaitTimesFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; null here means the bindings were already cleared.
   */
  private WaitTimesFragment target;

  @UiThread
  public WaitTimesFragment_ViewBinding(WaitTimesFragment target, View source) {
    this.target = target;

    // Throws if source has no view with this id or it is not an ImageView, so a renamed id fails
    // here rather than later.
    target.mMapButton = Utils.findRequiredViewAsType(source, R.id.map_button, "field 'mMapButton'", ImageView.class);
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WaitTimesFragment target = this.target;
    // A second unbind throws; clearing target first leaves the binding with no reference to the
    // fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMapButton = null;
    target.mBackButton = null;
    target.mTitleText = null;
  }
}
