/*
 * Fills the list page's refresh layout, timestamp text and list view fields from its inflated
 * layout, and clears them again on unbind.
 */
package com.pririza.android.main.callnovanthealth;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pririza.android.R;

public class CallPririZaViewPagerFragment_ViewBinding implements Unbinder {
    private CallPririZaViewPagerFragment target;

    @UiThread
    public CallPririZaViewPagerFragment_ViewBinding(CallPririZaViewPagerFragment target, View source) {
        this.target = target;

        // Each lookup fails with an error naming the field if the id is missing or the view has
        // another type.
        target.mPtrListView = Utils.findRequiredViewAsType(source, R.id.viewpager_base_list_fragment_pull_to_refresh, "field 'mPtrListView'", SwipeRefreshLayout.class);
        target.mRefreshTimeStampText = Utils.findRequiredViewAsType(source, R.id.refresh_time_text, "field 'mRefreshTimeStampText'", TextView.class);
        target.mListView = Utils.findRequiredViewAsType(source, R.id.viewpager_base_fragment_listview, "field 'mListView'", ListView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CallPririZaViewPagerFragment target = this.target;
        // A second unbind throws, since the first one cleared the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this the page's bound view fields are null, so code that touches them must not
        // run.
        target.mPtrListView = null;
        target.mRefreshTimeStampText = null;
        target.mListView = null;
    }
}
