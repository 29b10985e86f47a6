/*
 * Hosts a FavoritesFragment as the single fragment of SingleFragmentActivity.
 */
package com.pririza.android.main;

import androidx.fragment.app.Fragment;

public class FavoritesActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new FavoritesFragment();
    }
}
