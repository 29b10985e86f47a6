/*
 * Builds the home screen: it sizes the top and bottom banner images and fills them through
 * Picasso, and it wires the drawer list to its adapter. Every tap goes through one click handler.
 * Each feature button starts its own activity, the bottom banner opens a web page through
 * ACTION_VIEW and the menu button slides the drawer open. Every start of the activity also reports
 * a screen view named Home.
 */
package com.pririza.android.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pririza.android.R;
import com.pririza.android.main.findadoctor.FindADoctorActivity;
import com.pririza.android.main.findalocation.FindALocationActivity;
import com.pririza.android.main.mychart.MyChartLoginActivity;
import com.pririza.android.main.urgentcares.UrgentCareActivity;
import com.pririza.android.main.waittimes.WaitTimesActivity;
import com.pririza.android.util.NavigationDrawerAdapter;
import com.squareup.picasso.Picasso;

/**
 * Home screen, opened by SetupLocationActivity. Holds the search bar, the banners that
 * LoadingActivity prefetched, a button for each feature screen and the navigation drawer.
 */
public class StartupActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "StartupActivity";

    /**
     * The banners LoadingActivity.preLoadMainImages fetched into Picasso's cache.
     */
    private static final String TOP_BANNER_URL = "https://feeds.example/images/mobile-app/mobile_app_banner.jpg";
    /**
     * The bottom banner's image; the page that a tap on it opens is a separate URL held in
     * Constants.
     */
    private static final String BOTTOM_BANNER_URL = "https://feeds.example/mobileassets/MobileBottomBanner@2x.png";

    private DrawerLayout mDrawerLayout;
    private ListView mNavigationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        mNavigationList = (ListView) findViewById(R.id.navigation_list);
        mNavigationList.setAdapter(new NavigationDrawerAdapter(this, mNavigationList, mDrawerLayout));
        findViewById(R.id.startup_menu_button).setOnClickListener(this);

        // Banner heights are given in dp in Constants and converted to pixels here. Adding 0.5
        // before the cast rounds to the nearest pixel: 101 dp at density 1.5 gives 151.5 + 0.5 =
        // 152.
        float density = getResources().getDisplayMetrics().density;
        ImageView topBanner = (ImageView) findViewById(R.id.startup_top_banner);
        // The height is changed on the existing layout params before the first layout pass, so no
        // requestLayout call is needed.
        topBanner.getLayoutParams().height = (int) (Constants.PAGE_TOP_IMAGE_HEIGHT * density + 0.5f);
        // Picasso loads the image in the background and sets it on the view when it is ready.
        Picasso.with(this).load(TOP_BANNER_URL).into(topBanner);

        ImageView bottomBanner = (ImageView) findViewById(R.id.startup_bottom_banner);
        bottomBanner.getLayoutParams().height = (int) (Constants.PAGE_BOTTOM_IMAGE_HEIGHT * density + 0.5f);
        Picasso.with(this).load(BOTTOM_BANNER_URL).into(bottomBanner);
        // The banner is clickable so that onClick can open the page it advertises.
        bottomBanner.setOnClickListener(this);

        findViewById(R.id.startup_find_a_doctor_button).setOnClickListener(this);
        findViewById(R.id.startup_find_a_location_button).setOnClickListener(this);
        findViewById(R.id.startup_urgent_care_button).setOnClickListener(this);
        findViewById(R.id.startup_wait_times_button).setOnClickListener(this);
        findViewById(R.id.startup_care_line_button).setOnClickListener(this);
        findViewById(R.id.startup_my_chart_button).setOnClickListener(this);
    }

    /**
     * The cast requires the application object to be an AnalyticsApplication. onStart runs on
     * every return to this screen, so each return counts as a view.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((AnalyticsApplication) getApplication()).sendTrackerInfo("Home");
    }

    /**
     * Each feature button opens its screen; the bottom banner opens its advertised page in the
     * browser and the menu button opens the drawer.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id; views not wired in onCreate fall through to default and do
        // nothing.
        switch (v.getId()) {
            case R.id.startup_find_a_doctor_button:
                startActivity(new Intent(this, FindADoctorActivity.class));
                break;
            case R.id.startup_find_a_location_button:
                startActivity(new Intent(this, FindALocationActivity.class));
                break;
            case R.id.startup_urgent_care_button:
                startActivity(new Intent(this, UrgentCareActivity.class));
                break;
            case R.id.startup_wait_times_button:
                startActivity(new Intent(this, WaitTimesActivity.class));
                break;
            case R.id.startup_care_line_button:
                startActivity(new Intent(this, CareNowActivity.class));
                break;
            case R.id.startup_my_chart_button:
                startActivity(new Intent(this, MyChartLoginActivity.class));
                break;
            case R.id.startup_bottom_banner:
                // A device with no app that can open the page throws ActivityNotFoundException. It
                // is caught and logged, so the tap does nothing instead of crashing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.STARTUP_AD_CLICK_URL)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No browser for " + Constants.STARTUP_AD_CLICK_URL, e);
                }
                break;
            case R.id.startup_menu_button:
                // START is the left edge in left-to-right layouts and the right edge in
                // right-to-left ones.
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            default:
                break;
        }
    }
}
