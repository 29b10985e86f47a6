/*
 * Tests three home-screen flows: the ZIP check in the location setup, a drawer row that opens
 * favorites, and the search bar's suggestion list. Outcomes are read from stored preferences, from
 * the next intent Robolectric captured, or from the search bar's adapter. Only the search test
 * needs the feed host; the others run on preferences and layout alone.
 */
package com.pririza.android.main;

import static com.pririza.android.FeedTestServer.feed;
import static com.pririza.android.FeedTestServer.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pririza.android.R;
import com.pririza.android.model.Doctor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen's drawer and search bar, and the location chooser's refusal of a short ZIP.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends ScreenTestBase {

    @Test
    public void aShortZipIsRefusedAndNothingIsStored() {
        // Clearing the preferences removes the location value the base class stores, so any value
        // read back must come from this screen.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
        SetupLocationActivity setup = Robolectric.buildActivity(SetupLocationActivity.class).setup().get();

        ((EditText) setup.findViewById(R.id.setup_location_zip_text)).setText("2710");
        setup.findViewById(R.id.setup_location_zip_button).performClick();

        // With preferences cleared, the default of 0 shows that nothing was written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("com.pririza.android.LOCATION", 0));
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void drawerOpensFavorites() {
        StartupActivity home = Robolectric.buildActivity(StartupActivity.class).setup().get();
        ListView drawer = home.findViewById(R.id.navigation_list);

        // Drawer position 1 is the favorites entry; the view argument may be null.
        drawer.performItemClick(null, 1, 0);

        assertEquals(FavoritesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchBarListsTheResultsAndOpensTheFullList() throws Exception {
        // One feed reply carries two record groups, a physician and a hospital.
        feedsFrom(request -> feed(
                "<recordgroup><recordtype>physician</recordtype>"
                        + record("id", "42", "firstName", "Ann", "lastName", "Lee", "distance", "2.5", "isNMG", "0")
                        + "</recordgroup>",
                "<recordgroup><recordtype>hospital</recordtype>"
                        + record("locationID", "-1~25", "locationName", "Main Hospital", "distance", "1.5",
                                "latitude", "36.1", "longitude", "-80.2")
                        + "</recordgroup>"));
        StartupActivity home = Robolectric.buildActivity(StartupActivity.class).setup().get();
        final CustomSearchBar bar = home.findViewById(R.id.startup_search_bar);

        bar.setText("card");
        // Three rows are the doctor, the hospital and the trailing row that opens the full list.
        idleUntil(() -> bar.getAdapter().getCount() == 3);

        // The typed text reaches the host as the srch query parameter.
        assertEquals("card", mServer.requests().get(0).query.get("srch"));
        assertTrue(bar.getAdapter().getItem(0) instanceof Doctor);
        // The last row opens the full results screen with the typed items.
        View lastRow = bar.getAdapter().getView(2, null, new FrameLayout(home));
        // The row's click is wired inside getView, so the view must be built with a parent before
        // it can be clicked.
        lastRow.performClick();
        Intent full = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), full.getComponent().getClassName());
        // The hospitals extra holds the one hospital from the reply.
        assertEquals(1, full.getParcelableArrayListExtra(Constants.EXTRA_SEARCH_HOSPITALS).size());
    }
}
