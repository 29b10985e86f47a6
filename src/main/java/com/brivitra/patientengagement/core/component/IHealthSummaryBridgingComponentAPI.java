/*
 * Gives a host the health issues fragment, built from only a Context.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

public interface IHealthSummaryBridgingComponentAPI extends IComponentAPI {

    Fragment getHealthIssuesFragment(Context context);
}
