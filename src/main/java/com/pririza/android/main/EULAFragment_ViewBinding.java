/*
 * Binds the three views of EULAFragment by ID: the constructor finds each one in source and
 * assigns it to the target's field, throwing if a view is missing or of the wrong type. unbind
 * nulls those fields and forgets the target, so a second call throws IllegalStateException.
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

public class EULAFragment_ViewBinding implements Unbinder {
  private EULAFragment target;

  @UiThread
  public EULAFragment_ViewBinding(EULAFragment target, View source) {
    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.eula_text, "field 'mWebView'", WebView.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
    target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EULAFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mTitleText = null;
    target.mBackButton = null;
  }
}
