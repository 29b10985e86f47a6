/*
 * Looks up the four views SetupLocationActivity uses by their ids and stores them in its fields,
 * then clears them on unbind. Utils.findRequiredViewAsType throws if an id is missing from the
 * layout or refers to a view of another type.
 */
package com.pririza.android.main;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririza.android.R;

public class SetupLocationActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterwards marks the bindings as cleared.
   */
  private SetupLocationActivity target;

  @UiThread
  public SetupLocationActivity_ViewBinding(SetupLocationActivity target) {
    // The one-argument form searches the activity's whole window, starting from its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SetupLocationActivity_ViewBinding(SetupLocationActivity target, View source) {
    this.target = target;

    target.mGPSButton = Utils.findRequiredViewAsType(source, R.id.setup_location_gps_button, "field 'mGPSButton'", ImageView.class);
    target.mNoLocationButton = Utils.findRequiredViewAsType(source, R.id.setup_location_none_button, "field 'mNoLocationButton'", ImageView.class);
    target.mZipButton = Utils.findRequiredViewAsType(source, R.id.setup_location_zip_button, "field 'mZipButton'", ImageView.class);
    target.mZipEditText = Utils.findRequiredViewAsType(source, R.id.setup_location_zip_text, "field 'mZipEditText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SetupLocationActivity target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGPSButton = null;
    target.mNoLocationButton = null;
    target.mZipButton = null;
    target.mZipEditText = null;
  }
}
