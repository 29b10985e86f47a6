/*
 * Walks the app from process start to each feature screen in one Robolectric test. It first picks
 * where the feeds come from and forgets any saved location. It then sets the patient-portal
 * library's static manager to null and reruns the application's onCreate, so the library starts as
 * it would in a new process. The splash, location chooser and home screen are each built from the
 * intent the previous screen started, so every step depends on the one before it. Finally the home
 * screen's buttons and banner are clicked in turn; each started intent is checked, and for the
 * buttons the target screen is built.
 */
package com.pririza.android.main;

import static com.pririza.android.FeedTestServer.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pririza.android.R;
import com.pririza.android.main.findadoctor.FindADoctorActivity;
import com.pririza.android.main.findalocation.FindALocationActivity;
import com.pririza.android.main.mychart.MyChartLoginActivity;
import com.pririza.android.main.urgentcares.UrgentCareActivity;
import com.pririza.android.main.waittimes.WaitTimesActivity;
import com.pririza.android.web.DataManagerTestAccess;

import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start as the program joins it: the manifest's application class starts the
 * patient-portal library, the splash opens the location chooser, choosing "no location" opens the
 * home screen, and the home screen's six buttons open the six feature screens.
 * <p>
 * The feeds come from a host of this test, or, with -Dpririza.feeds=BASE_URL, from the stand-in
 * feed server; -Dpririza.portal=PHONE_BOOK_URL sets the portal's custom-server setting (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ScreenTestBase {

    @Test
    public void theAppStartsAndReachesEachFeatureScreen() throws Exception {
        String feeds = System.getProperty("pririza.feeds");
        if (feeds == null) {
            // Without the property, every request is answered with an empty feed root.
            feedsFrom(request -> feed());
        } else {
            // With the property set, the base URL is written to preferences first, and only then
            // is the data manager reset and started again.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(DataManagerTestAccess.PREF_FEED_BASE_URL, feeds).commit();
            DataManagerTestAccess.reset();
            DataManagerTestAccess.start(mContext);
        }
        // With no saved location, the splash is expected to open the location chooser.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("com.pririza.android.LOCATION").commit();

        assertTrue(RuntimeEnvironment.getApplication() instanceof AnalyticsApplication);
        // The library lives in statics that other tests of this JVM may have set: start it again
        // as a new process does.
        Field manager = MyChartManager.class.getDeclaredField("sMyChartManager");
        manager.setAccessible(true);
        // Setting the static to null before onCreate means the manager compared below cannot be
        // one left over from an earlier test in this JVM.
        manager.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();
        assertSame(MyChartManager.getMyChartManager(), WPAPIMyChartLibrary.getMyChartLibrary());
        if (System.getProperty("pririza.portal") != null) {
            PreferenceStore.putString(MyChartManager.sPrefKeyCustomServer, System.getProperty("pririza.portal"));
        }
        // The library's start ran to its end: the user agent that its last step sets carries the app id.
        assertTrue(UserAgentProvider.getInstance().getUserAgentString().startsWith("com.pririza.android-Android/"));

        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Runs 1400 ms of main-looper time, so the splash's delayed step has fired before its
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        Intent toSetup = shadowOf(splash).getNextStartedActivity();
        assertEquals(SetupLocationActivity.class.getName(), toSetup.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, so the chooser receives exactly what the splash
        // sent.
        SetupLocationActivity setup = Robolectric.buildActivity(SetupLocationActivity.class, toSetup).setup().get();
        setup.findViewById(R.id.setup_location_none_button).performClick();
        // The none button stores 3 under the location key.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("com.pririza.android.LOCATION", 0));
        Intent toHome = shadowOf(setup).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), toHome.getComponent().getClassName());
        // The home screen must be started with FLAG_ACTIVITY_CLEAR_TASK, so the splash and chooser
        // do not stay beneath it.
        assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        StartupActivity home = Robolectric.buildActivity(StartupActivity.class, toHome).setup().get();
        // Buttons and screens are paired by index, so the two arrays must stay in the same order.
        int[] buttons = {R.id.startup_find_a_doctor_button, R.id.startup_find_a_location_button,
                R.id.startup_urgent_care_button, R.id.startup_wait_times_button,
                R.id.startup_care_line_button, R.id.startup_my_chart_button};
        Class<?>[] screens = {FindADoctorActivity.class, FindALocationActivity.class, UrgentCareActivity.class,
                WaitTimesActivity.class, CareNowActivity.class, MyChartLoginActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each click is checked
            // against only the intent it started.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], next).setup().get();
            idle();
            // A screen that finished itself during setup or the idle fails here.
            assertFalse(screen.isFinishing());
        }

        home.findViewById(R.id.startup_bottom_banner).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The bottom banner must open a browser view of the startup ad URL.
        assertEquals(Uri.parse(Constants.STARTUP_AD_CLICK_URL), browser.getData());
    }
}
