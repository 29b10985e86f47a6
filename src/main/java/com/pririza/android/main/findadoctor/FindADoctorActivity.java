/*
 * Hosts a new FindADoctorFragment as this activity's single fragment, supplied through the
 * createFragment hook.
 */
package com.pririza.android.main.findadoctor;

import androidx.fragment.app.Fragment;

import com.pririza.android.main.SingleFragmentActivity;

public class FindADoctorActivity extends SingleFragmentActivity {

    public FindADoctorActivity() {
    }

    @Override
    protected Fragment createFragment() {
        return new FindADoctorFragment();
    }
}
