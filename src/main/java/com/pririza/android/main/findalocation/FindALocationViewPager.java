/*
 * Splits a list of facilities into four groups by location type and shows each group as one page
 * of a swipeable pager with matching tabs. onCreate reads the list and the distance flag from the
 * arguments. onCreateView sorts the list with filterFacilities when it is non-empty, and either
 * way ends in setUpPager, which attaches the adapter and links the tab strip to the pager. The
 * adapter builds a FindALocationViewPagerFragment for each page from the matching group, its type
 * key and the distance flag, and a page given an empty group loads its own data.
 */
package com.pririza.android.main.findalocation;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pririza.android.R;
import com.pririza.android.model.Facility;

import java.util.ArrayList;

public class FindALocationViewPager extends Fragment {
    /**
     * Bundle keys under which newInstance stores the arguments that onCreate reads back.
     */
    private static String ARG_FAC = "FACILITIES";
    private static String ARG_SHOW_DISTANCE_BOOL = "SHOWDISTANCES";
    private ArrayList<Facility> mFacilities;
    private boolean mShowDistances = false;
    /**
     * Per-type buckets filled by filterFacilities; each one is handed to a single page.
     */
    private ArrayList<Facility> mFacilitiesHospital = new ArrayList<>();
    private ArrayList<Facility> mFacilitiesUrgentCare = new ArrayList<>();
    private ArrayList<Facility> mFacilitiesPractices = new ArrayList<>();
    private ArrayList<Facility> mFacilitiesPharmacies = new ArrayList<>();
    private View mView;
    private ViewPager findALocationViewPager;

    public FindALocationViewPager() {
    }

    /**
     * The values travel in the arguments Bundle so they are available again when the system
     * recreates the fragment; onCreate reads them back.
     */
    public static FindALocationViewPager newInstance(ArrayList<Facility> facilities, boolean showDistances) {
        FindALocationViewPager fragment = new FindALocationViewPager();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FAC, facilities);
        args.putBoolean(ARG_SHOW_DISTANCE_BOOL, showDistances);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mFacilities stays null and mShowDistances stays false, which
        // onCreateView treats as the empty case.
        if (getArguments() != null) {
            mFacilities = getArguments().getParcelableArrayList(ARG_FAC);
            mShowDistances = getArguments().getBoolean(ARG_SHOW_DISTANCE_BOOL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_viewpager, container, false);
        findALocationViewPager = (ViewPager) mView.findViewById(R.id.fragment_viewpager_lists_viewpager);
        // With no facilities passed in, the buckets stay empty. Each page then gets an empty list
        // and loads its own data by location.
        if (mFacilities == null || mFacilities.size() == 0)
            setUpPager(findALocationViewPager, mView);
        else {
            // filterFacilities calls setUpPager itself after sorting, so both branches end with
            // the pager set up once.
            filterFacilities();
        }
        return mView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void filterFacilities() {
        // Clearing first matters because onCreateView can run again when the view is recreated
        // while this fragment lives on; without it each run would append duplicates to the
        // buckets.
        mFacilitiesHospital.clear();
        mFacilitiesUrgentCare.clear();
        mFacilitiesPractices.clear();
        mFacilitiesPharmacies.clear();
        for (int i = 0; i < mFacilities.size(); i++) {
            // Types other than the four strings match no case and appear on no page. Example: two
            // "hospital" items and one "pharmacy" item give buckets of sizes 2, 0, 0 and 1.
            switch (mFacilities.get(i).getLocationType()) {
                case "hospital":
                    mFacilitiesHospital.add(mFacilities.get(i));
                    break;
                case "urgentcare":
                    mFacilitiesUrgentCare.add(mFacilities.get(i));
                    break;
                case "practice":
                    mFacilitiesPractices.add(mFacilities.get(i));
                    break;
                case "pharmacy":
                    mFacilitiesPharmacies.add(mFacilities.get(i));
                    break;
            }
        }
        setUpPager(findALocationViewPager, mView);
    }

    public void setUpPager(final ViewPager viewPager, View view) {
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        FindALocationViewPageAdapter mViewPagerAdapter = new FindALocationViewPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(mViewPagerAdapter);
        TabLayout mTabLayout = (TabLayout) view.findViewById(R.id.base_viewpager_tab_layout);
        mTabLayout.addTab(mTabLayout.newTab().setText("Hospitals"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Urgent care"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Clinics"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Pharmacy"));
        // The page listener moves the tab selection on a swipe, and the tab listener below moves
        // the pager on a tap, so the two stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // setupWithViewPager rebuilds the tabs from the adapter, so the labels shown come from
        // getPageTitle.
        mTabLayout.setupWithViewPager(viewPager);
        mTabLayout.setTabTextColors(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        viewPager.setCurrentItem(0);
        // With four pages, a limit of three keeps every page alive once it has been created, so
        // switching tabs does not rebuild a page and repeat its fetch.
        viewPager.setOffscreenPageLimit(3);
    }

    /**
     * getCount, getItem and getPageTitle must agree on the same four positions, in the order
     * hospital, urgent care, practice, pharmacy.
     */
    private class FindALocationViewPageAdapter extends FragmentStatePagerAdapter {

        FindALocationViewPageAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    FindALocationViewPagerFragment mFindALocationsHospitalsFragment = new FindALocationViewPagerFragment();
                    // The type string is the same key that filterFacilities sorts by, and the page
                    // uses it as its filter type when it fetches and reads results.
                    mFindALocationsHospitalsFragment = mFindALocationsHospitalsFragment.newInstance("hospital", mFacilitiesHospital, mShowDistances);
                    return mFindALocationsHospitalsFragment;
                case 1:
                    FindALocationViewPagerFragment mFindALocationsUrgentCareFragment = new FindALocationViewPagerFragment();
                    mFindALocationsUrgentCareFragment = mFindALocationsUrgentCareFragment.newInstance("urgentcare", mFacilitiesUrgentCare, mShowDistances);
                    return mFindALocationsUrgentCareFragment;
                case 2:
                    FindALocationViewPagerFragment mFindALocationsPracticesFragment = new FindALocationViewPagerFragment();
                    mFindALocationsPracticesFragment = mFindALocationsPracticesFragment.newInstance("practice", mFacilitiesPractices, mShowDistances);
                    return mFindALocationsPracticesFragment;
                case 3:
                    FindALocationViewPagerFragment mFindALocationsPharmaciesFragment = new FindALocationViewPagerFragment();
                    mFindALocationsPharmaciesFragment = mFindALocationsPharmaciesFragment.newInstance("pharmacy", mFacilitiesPharmacies, mShowDistances);
                    return mFindALocationsPharmaciesFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Hospitals";
                case 1:
                    return "Urgent Care";
                case 2:
                    return "Clinics";
                case 3:
                    return "Pharmacy";
            }
            // Positions outside 0 to 3 fall back to the first title; getCount keeps the pager
            // within that range.
            return "Hospitals";
        }
    }
}
