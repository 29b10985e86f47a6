/*
 * Drives the springboard activity against the server object inherited from PortalTestBase. Each
 * test logs in with a set of security points and feature flags, queues the server's replies,
 * builds MainActivity through Robolectric and polls the main looper until the tile grid fills.
 * Tile names are read back from the grid adapter's SpringboardItem objects and compared with
 * SpringboardFeature names resolved against the activity, so the checks follow the app's own
 * strings. Clicks on tiles or alert rows are judged by the next intent the activity started.
 */
package epic.mychart.android.library.springboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.mychartnow.WPAPIMyChartNow;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.api.springboard.WPAPISpringboard;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The home screen (jobs 33, 34 and 36, and the host embedding it, job 13): after login the springboard shows the server's custom tiles
 * first and then the standard tiles the patient's security allows; a custom web tile opens its
 * page; new alerts pop up and one opens its screen; a patient in the hospital keeps the tiles that Now lists.
 */
@RunWith(RobolectricTestRunner.class)
public class SpringboardTest extends PortalTestBase {

    /** Available2014Features with CustomFeatures (0x1). */
    private static final String CUSTOM_FEATURES = "<Available2014Features>1</Available2014Features>";

    @Before
    public void setUp() throws Exception {
        // Every test starts with an empty alert list, so no alert popup covers the springboard;
        // the alerts test replaces this reply after login.
        server.reply("/alerts", "<GetAlertsResponse><Alerts></Alerts></GetAlertsResponse>");
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about 5 s, and idles the main looper each time so
     * posted UI work and callbacks run. It stops as soon as the grid's adapter has at least one
     * item. On timeout it only checks that the grid view exists, so an empty grid is returned and
     * the caller's assertions report it.
     */
    private static GridView waitForTiles(MainActivity activity) throws InterruptedException {
        GridView grid = null;
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            grid = activity.findViewById(R.id.wp_spr_page_grid);
            if (grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        assertNotNull("the springboard page is shown", grid);
        return grid;
    }

    /**
     * Reads the display names in adapter order, so index 0 is the first tile shown; every adapter
     * item must be a SpringboardItem or the cast throws.
     */
    private static List<String> tileNames(MainActivity activity, GridView grid) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            SpringboardItem item = (SpringboardItem) adapter.getItem(i);
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void customTilesComeFirstAndAWebTileOpensItsPage() throws Exception {
        // INBOX allows the messages tile and withholds others such as billing, and the
        // custom-features flag makes the springboard ask the server for custom tiles.
        server.login(new String[]{"INBOX"}, CUSTOM_FEATURES);
        String page = server.url("clinic/parking");
        // Two custom tiles are served, one with a page Uri and one without; the one without a Uri
        // must not appear.
        server.reply("/customFeatures/Android/", "<GetCustomFeaturesResponse><Features>"
                + "<Feature><Type>1</Type><Name>Parking</Name><ImageUrl>" + server.url("img/p.png") + "</ImageUrl>"
                + "<Uri>" + page + "</Uri></Feature>"
                + "<Feature><Type>1</Type><Name>No address</Name><ImageUrl>" + server.url("img/q.png") + "</ImageUrl></Feature>"
                + "</Features></GetCustomFeaturesResponse>");

        // The host embeds the springboard through the library's API.
        Intent springboard = WPAPISpringboard.makeSpringboardIntent(RuntimeEnvironment.getApplication());
        // This ties the public intent to MainActivity, so building that activity from the intent
        // exercises the screen the host gets.
        assertEquals(MainActivity.class.getName(), springboard.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, springboard).setup().get();
        GridView grid = waitForTiles(activity);
        // The grid may fill before the custom tiles arrive, so wait until Parking is listed rather
        // than trusting the first non-empty adapter.
        PortalStandIn.waitFor(() -> tileNames(activity, grid).contains("Parking"));

        List<String> names = tileNames(activity, grid);
        assertEquals(names.toString(), "Parking", names.get(0));
        assertFalse("an invalid custom tile is dropped", names.contains("No address"));
        assertTrue(names.toString(), names.contains(SpringboardFeature.MESSAGES_LIST.getName(activity)));
        assertFalse("no tile without its security point", names.contains(SpringboardFeature.BILLING_ACCOUNTS_LIST.getName(activity)));
        // Confirms the custom-features request was actually sent.
        assertTrue(server.requests.toString(), server.requests.toString().contains("/customFeatures/Android/"));

        // Position 0 is Parking, so the click must start the titled web view; the extras are
        // checked as one string, so the check does not depend on the extra's key.
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TitledWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(String.valueOf(next.getExtras()), String.valueOf(next.getExtras()).contains(page));
    }

    @Test
    public void withoutCustomTilesTheStandardTilesAreShown() throws Exception {
        // An empty feature string leaves the custom-features flag off, so the springboard must not
        // request custom tiles at all.
        server.login(new String[]{"INBOX"}, "");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = waitForTiles(activity);

        List<String> names = tileNames(activity, grid);
        assertTrue(names.toString(), names.contains(SpringboardFeature.MESSAGES_LIST.getName(activity)));
        assertFalse("the server has no custom features to ask", server.requests.toString().contains("customFeatures"));

        // A standard tile opens its screen.
        int messages = names.indexOf(SpringboardFeature.MESSAGES_LIST.getName(activity));
        // The messages tile's adapter index serves as both position and id; any started intent
        // passes, since only its presence is checked.
        grid.performItemClick(null, messages, messages);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
    }

    @Test
    public void aPatientInTheHospitalKeepsTheTilesNowLists() throws Exception {
        // Available2018Features: EDUCATION (0x1000) and ENCOUNTERSPECIFIC_MEDICATIONS (0x80000). Account A2, as the Now
        // component keeps a patient's stay for a minute and MyChartNowForHostTest's patient is A1.
        server.login(new String[]{"LABS", "MEDSREVIEW", "EDUCATIONLIST"},
                "<Available2018Features>528384</Available2018Features><AccountId>A2</AccountId><NowContextID>1</NowContextID>");
        // The current context lists three activities, and the login grants LABS, MEDSREVIEW and
        // EDUCATIONLIST so the matching tiles can appear.
        server.reply("/Now/GetCurrentContext", "{\"Encounter\":{\"ContactSerialNumber\":\"CSN1\",\"NowContextID\":\"1\",\"Features\":["
                + "{\"Activity\":\"WB_RESULTS\"},{\"Activity\":\"WB_MEDICATIONS\"},{\"Activity\":\"WB_EDUCATION\"}]}}");
        // Now lists the three features (for a host that embeds its hub), but nothing in the app shows the hub.
        AtomicReference<Object> nowFeatures = new AtomicReference<>();
        // The listener stores either the feature list or the error in one reference, so the wait
        // ends on failure too and the equality check then shows the error object.
        WPAPIMyChartNow.getMyChartNowFeatureList(new WPAPIMyChartNow.IWPAPIMyChartNowFeatureListListener() {
            @Override
            public void onGetMyChartNowFeatures(List<String> features) {
                nowFeatures.set(features);
            }

            @Override
            public void onNotGetMyChartNowFeaturesWithError(WPError error) {
                nowFeatures.set(error);
            }
        });
        PortalStandIn.waitFor(() -> nowFeatures.get() != null);
        assertEquals(Arrays.asList("WB_RESULTS", "WB_MEDICATIONS", "WB_EDUCATION"), nowFeatures.get());

        // The springboard is built after Now has answered; the check needs the three tiles present
        // but not in any order, and other tiles may also be shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> names = tileNames(activity, waitForTiles(activity));
        assertTrue(names.toString(), names.containsAll(Arrays.asList(SpringboardFeature.TEST_RESULTS_LIST.getName(activity),
                SpringboardFeature.MEDICATIONS_LIST.getName(activity), SpringboardFeature.EDUCATION.getName(activity))));
    }

    /**
     * Searches depth-first from the given view and returns the first view whose tag under the key
     * is non-null, or null when none has one. It is used to find an alert row inside the dialog's
     * view tree.
     */
    private static View findTagged(View view, int key) {
        if (view.getTag(key) != null) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) view).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void newAlertsPopUpAndOneOpensItsScreen() throws Exception {
        server.login(new String[]{"INBOX"}, "");
        // The patient said never to the passcode offer, so nothing stands before the alerts.
        DeviceCredentialStore.suppressAlert(SessionStore.getUserAccountId());
        // Two new messages of the NEW_MESSAGE type, with the alert type sent in its integer form.
        server.reply("/alerts", "<GetAlertsResponse><Alerts><Alert><Count>2</Count><Type>"
                + AlertType.NEW_MESSAGE.getTypeInt() + "</Type></Alert></Alerts></GetAlertsResponse>");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTiles(activity);
        // Waits until an AlertDialogFragment is attached and has created its view, so its dialog
        // window exists for the search below.
        PortalStandIn.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AlertDialogFragment && f.getView() != null));
        AlertDialogFragment popup = null;
        // If several alert fragments are attached, the last one in the manager's list is kept.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlertDialogFragment) {
                popup = (AlertDialogFragment) fragment;
            }
        }
        assertNotNull("the alerts pop up", popup);
        View row = findTagged(popup.getDialog().getWindow().getDecorView(), AlertItemView.tagKey);
        assertNotNull("the alert is listed", row);

        // Idling after the click lets posted work run before the started intent is read; the
        // message alert must lead to MessagesActivity.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
    }
}
