/*
 * Shows one list of facilities three ways in a tabbed pager: by distance, by wait time and in the
 * order received, which is labeled Name. onCreate takes the list and a show-distances flag from
 * the arguments. For a non-empty list, onCreateView builds the distance-sorted copy, then the
 * wait-time copy, and only then calls setUpPager; an empty or missing list goes straight to the
 * pager. The three lists hold the same Facility objects in different orders, and each page is a
 * WaitTimesViewPagerFragment given a key string, its list and the flag.
 */
package com.pririza.android.main.waittimes;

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

public class WaitTimesViewPager extends Fragment{

    private ViewPager mWaitTimesViewPager;
    /**
     * Holds the list exactly as passed in; the other two lists are reordered copies of it.
     */
    private ArrayList<Facility> mFacilitiesName = new ArrayList<>();
    private ArrayList<Facility> mFacilitiesDistance = new ArrayList<>();
    private ArrayList<Facility> mFacilitiesWaitTime = new ArrayList<>();
    private static String ARG_FAC = "FACILITIES";
    private static String ARG_SHOW_DISTANCE_BOOL = "SHOWDISTANCES";
    /**
     * Passed unchanged to every page.
     */
    private boolean mShowDistances = false;

    //The views
    private View mView;

    public static WaitTimesViewPager newInstance(ArrayList<Facility> facilityList, boolean showLoc) {
        WaitTimesViewPager fragment = new WaitTimesViewPager();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FAC, facilityList);
        args.putBoolean(ARG_SHOW_DISTANCE_BOOL, showLoc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFacilitiesName = getArguments().getParcelableArrayList(ARG_FAC);
            mShowDistances = getArguments().getBoolean(ARG_SHOW_DISTANCE_BOOL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_viewpager,container,false);
        mWaitTimesViewPager = (ViewPager) mView.findViewById(R.id.fragment_viewpager_lists_viewpager);

        // The sort chain ends by calling setUpPager itself, so the pager is set up exactly once on
        // either branch.
        if (mFacilitiesName != null && mFacilitiesName.size() != 0 ) {
            sortFacilitiesByDistance();
        } else {
            setUpPager(mWaitTimesViewPager, mView);
        }

        return mView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void sortFacilitiesByWaitTime() {

            // Sorts a copy by selection: for each position k it finds the shortest wait from k
            // onward, then moves that facility to k. Each wait time must be hours:minutes with
            // integer parts, or parseInt or the index into the split array throws.
            mFacilitiesWaitTime.clear();
            mFacilitiesWaitTime.addAll(mFacilitiesName);

            for (int k = 0; k < mFacilitiesName.size() - 1; k++) {

                Facility smalldistFacility = mFacilitiesWaitTime.get(k);
                String smallWaitTime = mFacilitiesWaitTime.get(k).getWaitTime();
                String[] smallWaitTimeArray = smallWaitTime.split(":");

                // Hours are compared first, and minutes only when hours are equal; only a strictly
                // smaller value replaces the current pick, so ties keep the earlier facility.
                // Example: against 1:05, 0:45 wins on hours; against 0:30, 0:10 wins on minutes.
                for (int v = k + 1; mFacilitiesName.size() > v; v++) {
                    String bigWaitTime = mFacilitiesWaitTime.get(v).getWaitTime();
                    String[] bigWaitTimeArray = bigWaitTime.split(":");

                    //checks hours first and then checks min if hours are equal
                    if (Integer.parseInt(smallWaitTimeArray[0]) > Integer.parseInt(bigWaitTimeArray[0])
                            && Integer.parseInt(smallWaitTimeArray[1]) > Integer.parseInt(bigWaitTimeArray[1])) {

                        smalldistFacility = mFacilitiesWaitTime.get(v);
                        smallWaitTime = mFacilitiesWaitTime.get(v).getWaitTime();
                        smallWaitTimeArray = smallWaitTime.split(":");
                    } else if (Integer.parseInt(smallWaitTimeArray[0]) > Integer.parseInt(bigWaitTimeArray[0])) {

                        smalldistFacility = mFacilitiesWaitTime.get(v);
                        smallWaitTime = mFacilitiesWaitTime.get(v).getWaitTime();
                        smallWaitTimeArray = smallWaitTime.split(":");
                    } else if (Integer.parseInt(smallWaitTimeArray[0]) == Integer.parseInt(bigWaitTimeArray[0])
                            && Integer.parseInt(smallWaitTimeArray[1]) > Integer.parseInt(bigWaitTimeArray[1])) {

                        smalldistFacility = mFacilitiesWaitTime.get(v);
                        smallWaitTime = mFacilitiesWaitTime.get(v).getWaitTime();
                        smallWaitTimeArray = smallWaitTime.split(":");
                    }
                }

                // Removing and reinserting at k shifts the facilities between k and the old
                // position down by one, so the unsorted tail keeps its relative order.
                mFacilitiesWaitTime.remove(smalldistFacility);
                mFacilitiesWaitTime.add(k, smalldistFacility);


            }


        //Sets up pager
        setUpPager(mWaitTimesViewPager, mView);
    }

    private void sortFacilitiesByDistance() {

        // Same selection sort, on distance. Example: distances 5, 2, 7 pick 2 at k = 0, giving 2,
        // 5, 7; at k = 1, 5 stays because 7 is not smaller.
        mFacilitiesDistance.clear();
        mFacilitiesDistance.addAll(mFacilitiesName);

        for ( int k = 0; k<mFacilitiesName.size()-1; k++ ) {

            double smallDist = mFacilitiesDistance.get(k).getDistance();
            Facility smalldistFacility = mFacilitiesDistance.get(k);

            for ( int v = k+1; mFacilitiesName.size() > v ;v++) {

                double bigDist = mFacilitiesDistance.get(v).getDistance();

                if (smallDist > bigDist) {
                    smalldistFacility = mFacilitiesDistance.get(v);
                    smallDist = smalldistFacility.getDistance();
                }

            }
                mFacilitiesDistance.remove(smalldistFacility);
                mFacilitiesDistance.add(k,smalldistFacility);
        }

        // The wait-time sort runs only after the distance sort, and it builds the pager itself.
        sortFacilitiesByWaitTime();
    }

    private void setUpPager(final ViewPager viewPager,View v) {

        // Uses the child fragment manager because the pages are nested inside this fragment.
        final WaitTimesPageAdapter pageAdapter = new WaitTimesPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(pageAdapter);

        final TabLayout mTabLayout = v.findViewById(R.id.base_viewpager_tab_layout);
        mTabLayout.addTab(mTabLayout.newTab().setText("Distance"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Wait Time"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Name"));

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

        // setupWithViewPager rebuilds the tabs from the adapter's page titles and links tab and
        // page selection.
        mTabLayout.setupWithViewPager(viewPager);

        mTabLayout.setTabTextColors(ColorStateList.valueOf(Color.parseColor("#ffffff")));

            viewPager.setCurrentItem(0);
            // A limit of 2 with three pages keeps every page alive whichever tab is selected.
            viewPager.setOffscreenPageLimit(2);
    }

    /**
     * Positions 0, 1 and 2 map to distance, wait time and name. getCount and getPageTitle must
     * stay in step with getItem, which returns null for any other position.
     */
    private class WaitTimesPageAdapter extends FragmentStatePagerAdapter {

        public WaitTimesPageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position){
                case 0:  fragment = new WaitTimesViewPagerFragment();
                    fragment = WaitTimesViewPagerFragment.newInstance("distance", mFacilitiesDistance ,mShowDistances);
                    break;

                case 1: fragment = new WaitTimesViewPagerFragment();
                    fragment = WaitTimesViewPagerFragment.newInstance("waittime", mFacilitiesWaitTime ,mShowDistances);
                    break;

                case 2: fragment = new WaitTimesViewPagerFragment();
                    fragment = WaitTimesViewPagerFragment.newInstance("name", mFacilitiesName ,mShowDistances);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Distance";

                case 1:
                    return "Wait Time";

                case 2:
                    return "Name";
                default:
                    // Any position outside 0 to 2 falls back to the first page's title.
                    return "Distance";
            }
        }

    }

}
