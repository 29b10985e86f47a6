/*
 * Builds the launch Intent that carries a Facility as a parcelable extra. When the activity
 * starts, it reads that Facility back to create the detail fragment for the single-fragment host.
 */
package com.pririza.android.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pririza.android.main.SingleFragmentActivity;
import com.pririza.android.model.Facility;

public class NewLocationDetailActivity extends SingleFragmentActivity {

    private static final String EXTRA_TYPE = "EXTRA_FAC";



    public static Intent newIntent(final Context context, final Facility facility) {
        Intent intent = new Intent(context, NewLocationDetailActivity.class);
        intent.putExtra(EXTRA_TYPE, facility);
        return intent;
    }

    @Override
    protected androidx.fragment.app.Fragment createFragment() {
        final Bundle extras = getIntent().getExtras();
        Fragment frag = null;
        final Facility facility = extras.getParcelable(EXTRA_TYPE);
        // The fragment is built only when the Facility extra is present; otherwise null is
        // returned to the host.
        if (facility != null) {
            frag = new NewLocationDetailFragment().newInstance(facility);
        }

        return frag;
    }
}
