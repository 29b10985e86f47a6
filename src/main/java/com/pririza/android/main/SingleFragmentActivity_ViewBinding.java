/*
 * Looks up the drawer layout and navigation list of a SingleFragmentActivity by id and stores them
 * in its fields, then clears them again on unbind. A missing or wrongly typed view makes the
 * lookup throw.
 */
package com.pririza.android.main;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririza.android.R;

public class SingleFragmentActivity_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind clears it; a second unbind then throws IllegalStateException.
   */
  private SingleFragmentActivity target;

  @UiThread
  public SingleFragmentActivity_ViewBinding(SingleFragmentActivity target) {
    // Searches the activity's whole window, starting from its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SingleFragmentActivity_ViewBinding(SingleFragmentActivity target, View source) {
    this.target = target;

    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.DrawerLayout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mNavigationList = Utils.findRequiredViewAsType(source, R.id.navigation_list, "field 'mNavigationList'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SingleFragmentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDrawerLayout = null;
    target.mNavigationList = null;
  }
}
