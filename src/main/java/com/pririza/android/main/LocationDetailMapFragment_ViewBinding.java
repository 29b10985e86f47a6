/*
 * Binds the title text and back button fields of LocationDetailMapFragment from a given view root,
 * and clears them again on unbind. The constructor finds both views by id and type.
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

public class LocationDetailMapFragment_ViewBinding implements Unbinder {
  private LocationDetailMapFragment target;

  @UiThread
  public LocationDetailMapFragment_ViewBinding(LocationDetailMapFragment target, View source) {
    this.target = target;

    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LocationDetailMapFragment target = this.target;
    // A binding can be cleared only once: target is nulled on the first unbind, so a second call
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleText = null;
    target.mBackButton = null;
  }
}
