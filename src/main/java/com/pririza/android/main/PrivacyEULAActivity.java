/*
 * Hosts one EULAFragment chosen by an integer type that is passed as an intent extra. newIntent
 * writes the extra and createFragment reads it back.
 */
package com.pririza.android.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class PrivacyEULAActivity extends SingleFragmentActivity {

    private static final String EXTRA_TYPE = "EXTRA_TYPE";

    public static Intent newIntent(Context packageContext, int type) {
        Intent i = new Intent(packageContext, PrivacyEULAActivity.class);
        i.putExtra(EXTRA_TYPE, type);
        return i;
    }

    @Override
    protected Fragment createFragment() {

        Bundle args = getIntent().getExtras();
        // getInt returns 0 when the key is absent, but the extras bundle itself must exist here.
        int type = args.getInt(EXTRA_TYPE);

        Fragment fragment = null;

        try {
            // If either reflection exception is thrown, the stack trace is printed and null is
            // returned as the fragment.
            fragment = EULAFragment.newInstance(type);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return fragment;
    }
}
