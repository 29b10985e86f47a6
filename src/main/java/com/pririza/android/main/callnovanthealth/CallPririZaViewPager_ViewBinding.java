/*
 * Fills the pager screen's pager, tab strip, title and back-button fields from its layout, and
 * clears them on unbind; they must be filled before onCreateView uses them.
 */
package com.pririza.android.main.callnovanthealth;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.pririza.android.R;

public class CallPririZaViewPager_ViewBinding implements Unbinder {
    private CallPririZaViewPager target;

    @UiThread
    public CallPririZaViewPager_ViewBinding(CallPririZaViewPager target, View source) {
        this.target = target;

        // Each lookup fails with an error naming the field if the id is missing or the view has
        // another type.
        target.mCallPririZaViewPager = Utils.findRequiredViewAsType(source, R.id.call_novant_viewpager, "field 'mCallPririZaViewPager'", ViewPager.class);
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.call_novant_viewpager_tab_layout, "field 'mTabLayout'", TabLayout.class);
        target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'mTitleText'", TextView.class);
        target.mBackButton = Utils.findRequiredViewAsType(source, R.id.title_back_button, "field 'mBackButton'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CallPririZaViewPager target = this.target;
        // Unbinding twice throws, because the first call nulls the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this the screen's view fields are null, so setUpPager and the other methods that
        // use them must not run.
        target.mCallPririZaViewPager = null;
        target.mTabLayout = null;
        target.mTitleText = null;
        target.mBackButton = null;
    }
}
