/*
 * Activity whose only content choice is to supply a new UrgentCareFragment from createFragment.
 */
package com.pririza.android.main.urgentcares;

import androidx.fragment.app.Fragment;

import com.pririza.android.main.SingleFragmentActivity;

public class UrgentCareActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new UrgentCareFragment();
    }
}
