/*
 * Base activity that inflates a layout holding a navigation drawer and a fragment container,
 * connects the drawer list to NavigationDrawerAdapter, and lets each subclass supply its one
 * fragment through createFragment. The fragment is added only when the container is empty, so a
 * fragment restored after recreation is kept. If createFragment returns null, the user sees an
 * error toast and the activity finishes.
 */
package com.pririza.android.main;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pririza.android.R;
import com.pririza.android.util.NavigationDrawerAdapter;

public abstract class SingleFragmentActivity extends AppCompatActivity {

    @BindView(R.id.DrawerLayout)
    DrawerLayout mDrawerLayout;

    @BindView(R.id.navigation_list)
    ListView mNavigationList;


    /**
     * Called at most once per onCreate and only when the container is empty; returning null is
     * treated as a failure.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // Binding must happen before setUpNavigationDrawer, which reads both bound fields.
        ButterKnife.bind(this);

        setUpNavigationDrawer();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment;

        // The container is occupied after recreation, so this check avoids adding a second copy.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            fragment = createFragment();
            if (fragment != null) {
                fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
            } else {
                Toast.makeText(this, "Error. Please try again.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


    private void setUpNavigationDrawer() {

        // create the adapter
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(this, mNavigationList, mDrawerLayout );
        mNavigationList.setAdapter(adapter);
    }



}
