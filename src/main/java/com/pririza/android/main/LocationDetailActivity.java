package com.pririza.android.main;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.pririza.android.model.Facility;

/**
 * Hosts the location detail fragment corresponding to the view that launched it
 */
public class LocationDetailActivity extends SingleFragmentActivity {

    /**
     * newIntent and createFragment must use the same key.
     */
    private static final String EXTRA_TYPE = "EXTRA_FAC";

    // Used by the calling activity to send data to this activity
    public static Intent newIntent(Context packageContext, Facility current) {
        Intent intent = new Intent(packageContext, LocationDetailActivity.class);
        intent.putExtra(EXTRA_TYPE, current);
        return intent;
    }

    // Here's where the business actually happens
    @Override
    protected Fragment createFragment() {
        // The intent must carry extras, as newIntent provides. If the facility is missing,
        // createFragment returns null instead of a fragment.
        Facility current = getIntent().getExtras().getParcelable(EXTRA_TYPE);

        if (current != null) {
            new LocationDetailFragment();
            return LocationDetailFragment.newInstance(current);
        }

        return null;
    }

}
