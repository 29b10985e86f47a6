/*
 * Returns a new FindALocationFragment from createFragment, the one fragment this activity gives
 * its base class.
 */
package com.pririza.android.main.findalocation;

import androidx.fragment.app.Fragment;

import com.pririza.android.main.SingleFragmentActivity;

public class FindALocationActivity extends SingleFragmentActivity {
	
	@Override
	protected Fragment createFragment() {
		return new FindALocationFragment();
	}
}
