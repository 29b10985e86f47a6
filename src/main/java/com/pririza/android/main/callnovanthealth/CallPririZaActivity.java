/*
 * Shows the tabbed facility call list by giving the base single-fragment activity a new pager
 * fragment to host.
 */
package com.pririza.android.main.callnovanthealth;

import androidx.fragment.app.Fragment;

import com.pririza.android.main.SingleFragmentActivity;

public class CallPririZaActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new CallPririZaViewPager();
    }
}
