/*
 * Builds a four-tab screen that splits facilities into hospitals, urgent care, clinics and
 * pharmacies. onCreateView inflates the layout, binds views through ButterKnife, sets the title
 * and back button, then calls setUpPager. setUpPager attaches a state-saving adapter on the child
 * fragment manager and links the tabs and the pager both ways. Each tab page is a list fragment
 * created with no data and only a filter type, so every page loads its own facilities. A tracking
 * event is sent on every onStart, so coming back to the screen counts again.
 */
package com.pririza.android.main.callnovanthealth;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.pririza.android.R;
import com.pririza.android.main.AnalyticsApplication;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.model.Facility;

import java.util.ArrayList;

public class CallPririZaViewPager extends Fragment implements View.OnClickListener {

    private View mView;
    @BindView(R.id.title_text) TextView mTitleText;
    @BindView(R.id.title_back_button)  ImageView mBackButton;
    @BindView(R.id.call_novant_viewpager) ViewPager mCallPririZaViewPager;
    @BindView(R.id.call_novant_viewpager_tab_layout) TabLayout mTabLayout;
    private AsyncProgressDialog mAsyncProcessDialog;
    private ArrayList<Facility> mFacilitiesHospital = new ArrayList<>();
    private ArrayList<Facility> mFacilitiesUrgentCare = new ArrayList<>();
    private ArrayList<Facility> mFacilitiesPractice = new ArrayList<>();
    private ArrayList<Facility> mFacilitiesPharmacy = new ArrayList<>();
    private ArrayList<Facility> mFacilities;
    private boolean mShowDistances = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_call_novant_viewpager,
                container, false);
        ButterKnife.bind(this, v);
        mView = v;
        // This must follow bind(), since mTitleText and the other bound views are null until
        // ButterKnife fills them.
        mTitleText.setText("Call Novant Health");

        mBackButton.setOnClickListener(this);
        setUpPager(mCallPririZaViewPager, v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast requires the app's Application object to be an AnalyticsApplication, or it
        // throws ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplicationContext();
        application.sendTrackerInfo("CallNovantResults");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Only the header back button is handled; any other id falls through with no action, and
        // back runs the activity's normal back handling.
        switch(view.getId()) {
            case R.id.title_back_button:
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * Supplies the four pages by position; FragmentStatePagerAdapter can destroy a page's fragment
     * and save its state when it leaves the offscreen range, then rebuild it through getItem.
     */
    private class CallNovantHeathPageAdapter extends FragmentStatePagerAdapter {

        CallNovantHeathPageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position maps to a filter type string that the page passes to the data manager,
            // and the null list makes the page fetch for itself in onStart; positions outside 0 to
            // 3 return null, which the pager never asks for while getCount is 4.
            switch (position) {
                case 0:
                    CallPririZaViewPagerFragment tabFragment1 = new CallPririZaViewPagerFragment();
                    return CallPririZaViewPagerFragment.newInstance(null,"hospital");
                case 1:
                    CallPririZaViewPagerFragment tabFragment2 = new CallPririZaViewPagerFragment();
                    return CallPririZaViewPagerFragment.newInstance(null,"urgentcare");
                case 2:
                    CallPririZaViewPagerFragment tabFragment3 = new CallPririZaViewPagerFragment();
                    return CallPririZaViewPagerFragment.newInstance(null,"practice");
                case 3:
                    CallPririZaViewPagerFragment tabFragment4 = new CallPririZaViewPagerFragment();
                    return CallPririZaViewPagerFragment.newInstance(null,"pharmacy");
            }
            return null;
        }

        @Override
        public int getCount() {
            // This must match the cases in getItem and getPageTitle; raising it without a new case
            // would give the pager a null page.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // These titles become the visible tab labels once setupWithViewPager runs in
            // setUpPager; out-of-range positions fall back to the first title.
            switch (position) {
                case 0:
                    return "Hospitals";
                case 1:
                    return "Urgent care";
                case 2:
                    return "Clinics";
                case 3:
                    return "Pharmacy";
                default:
                    return "Hospitals";
            }
        }
    }

    public void setUpPager(final ViewPager viewPager, View v) {
        // The child fragment manager ties the pages to this fragment's lifecycle, so they are
        // saved and destroyed with it.
        CallNovantHeathPageAdapter pagerAdapter = new CallNovantHeathPageAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        mTabLayout.addTab(mTabLayout.newTab().setText("Hospital"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Urgent care"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Clinics"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Pharmacy"));
        // Swiping the pager moves the tab selection to match.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        // Tapping a tab moves the pager; together with the page listener above, tabs and pages
        // stay in step whichever one the user drives.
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
        // setupWithViewPager clears the tabs added above and rebuilds them from the adapter's
        // getPageTitle, so the labels shown are Hospitals, Urgent care, Clinics and Pharmacy.
        mTabLayout.setupWithViewPager(viewPager);
        // A single-state colour list gives every tab the same white text, selected or not.
        mTabLayout.setTabTextColors(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        // Opens on the hospital tab; with the offscreen limit set next, all four pages are created
        // and each starts its own location lookup and fetch at once, not on first view.
        viewPager.setCurrentItem(0);
        // Keep all four tab pages loaded
        viewPager.setOffscreenPageLimit(4);

    }

}
