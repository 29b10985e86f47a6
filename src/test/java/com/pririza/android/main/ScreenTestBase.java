/*
 * Provides the setup and helpers that the screen tests extend. Before each test it writes the
 * location preference and clears the shared data-access instance. feedsFrom starts a feed host,
 * stores its address and restarts the data manager, and the after-test hook stops the host and
 * resets both again. idle and idleUntil drive the main looper so results posted from worker
 * threads reach the screens.
 */
package com.pririza.android.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pririza.android.FeedTestServer;
import com.pririza.android.R;
import com.pririza.android.dao.NovantMobileDAO;
import com.pririza.android.web.DataManagerTestAccess;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * What the host app's screen tests share: the "no location" mode, a feed host on 127.0.0.1 that the
 * app reaches through its feed base-URL setting, and running the main looper until replies arrive.
 */
public abstract class ScreenTestBase {

    protected final Context mContext = org.robolectric.RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never call feedsFrom, which is why stopFeeds checks it.
     */
    protected FeedTestServer mServer;

    @Before
    public void setUpLocationMode() {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putInt("com.pririza.android.LOCATION", 3).commit();
        // Clearing the singleton keeps one test's favorites store from carrying into the next.
        NovantMobileDAO.setInstance(null);
    }

    @After
    public void stopFeeds() {
        if (mServer != null) {
            mServer.stop();
        }
        // The data manager is reset so the next test does not keep this host's address.
        DataManagerTestAccess.reset();
        NovantMobileDAO.setInstance(null);
    }

    /** Starts the feed host and points the app's feed base URL at it. */
    protected void feedsFrom(FeedTestServer.Responder responder) throws Exception {
        mServer = new FeedTestServer(responder);
        // The base URL is written before the reset and start, so the restarted manager reads the
        // new host.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(DataManagerTestAccess.PREF_FEED_BASE_URL, mServer.baseUrl()).commit();
        DataManagerTestAccess.reset();
        DataManagerTestAccess.start(mContext);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for replies that arrive on other threads. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The wait gives up after 10 seconds, polling every 20 ms. The condition is tested after
        // each idle and before the deadline check, so a condition already true passes at once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static Fragment shownFragment(FragmentActivity activity) {
        // Every screen here shows its current fragment in the same container id.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
