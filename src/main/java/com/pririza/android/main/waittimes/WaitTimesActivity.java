/*
 * Hosts a WaitTimesFragment as the single fragment this base activity shows.
 */
package com.pririza.android.main.waittimes;

import androidx.fragment.app.Fragment;

import com.pririza.android.main.SingleFragmentActivity;

public class WaitTimesActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new WaitTimesFragment();
    }
}
