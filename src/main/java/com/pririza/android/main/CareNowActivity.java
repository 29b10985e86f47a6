/*
 * Hosts the Care Line screen by supplying a CareNowFragment to the single-fragment base activity.
 */
package com.pririza.android.main;

import androidx.fragment.app.Fragment;

public class CareNowActivity extends SingleFragmentActivity {
	
	@Override
	protected Fragment createFragment() {
	    return new CareNowFragment();
	}
	
}
