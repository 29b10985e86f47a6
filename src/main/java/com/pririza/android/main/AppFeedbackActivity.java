/*
 * Hosts the feedback form by supplying an AppFeedbackFragment to the single-fragment base
 * activity.
 */
package com.pririza.android.main;

import androidx.fragment.app.Fragment;

public class AppFeedbackActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
	    return new AppFeedbackFragment();
	}
	
}
