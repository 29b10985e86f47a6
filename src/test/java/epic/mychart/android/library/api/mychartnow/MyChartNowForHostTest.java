/*
 * Checks WPAPIMyChartNow against a PortalStandIn server. After a login that grants LABS and
 * carries a NowContextID, access is allowed. The feature list then comes from the server's
 * current-context reply. The Now fragment, once added to a host activity, shows the principal
 * reason for the stay. The server is stopped in finally, so a failed assertion does not leave it
 * running.
 */
package epic.mychart.android.library.api.mychartnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.appointments.PortalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 13, Now: a host embeds the hospital-stay view of the logged-in patient and asks which Now
 * features it shows; both come from the Now component (registered when the app starts the
 * library) for the library's session.
 */
@RunWith(RobolectricTestRunner.class)
public class MyChartNowForHostTest {

    @Test
    public void theHostEmbedsNowAndListsItsFeatures() throws Exception {
        PortalStandIn server = new PortalStandIn();
        try {
            // The login carries a NowContextID of 1, the same id the context reply below uses.
            server.login(new String[]{"LABS"}, "<NowContextID>1</NowContextID>");
            // The context reply is JSON. Features lists the activities, and EncounterReasons holds
            // the reason marked IsPrincipal that the fragment shows.
            server.reply("/Now/GetCurrentContext", "{\"Encounter\":{\"ContactSerialNumber\":\"CSN1\",\"UniqueContactIdentifier\":\"UCI1\","
                    + "\"NowContextID\":\"1\",\"EncounterReasons\":[{\"Name\":\"Pneumonia\",\"IsPrincipal\":true}],\"Features\":[{\"Activity\":\"WB_RESULTS\"},{\"Activity\":\"WB_PROBLEMS\"}]}}");
            assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIMyChartNow.accessResultForMyChartNow());

            // One slot of type Object holds either the list or the WPError, so the wait ends on
            // either outcome; if an error arrives, the list comparison below fails and shows it.
            final AtomicReference<Object> answer = new AtomicReference<>();
            WPAPIMyChartNow.getMyChartNowFeatureList(new WPAPIMyChartNow.IWPAPIMyChartNowFeatureListListener() {
                @Override
                public void onGetMyChartNowFeatures(List<String> features) {
                    answer.set(features);
                }

                @Override
                public void onNotGetMyChartNowFeaturesWithError(WPError error) {
                    answer.set(error);
                }
            });
            PortalStandIn.waitFor(() -> answer.get() != null);
            // Feature names come back in the order of the Features array, taken from each entry's
            // Activity field.
            assertEquals(Arrays.asList("WB_RESULTS", "WB_PROBLEMS"), answer.get());
            // The first recorded request shows that the feature list is fetched with a POST to the
            // Now context path under the mobile services root.
            assertEquals("POST /MyChart/MobileServices_2018/0/Now/GetCurrentContext", server.requests.get(0));

            Fragment now = WPAPIMyChartNow.getMyChartNowFragment();
            assertNotNull(now);
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // commitNow attaches the fragment at once, so its views can be found right after.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, now).commitNow();
            TextView reason = host.findViewById(R.id.primaryProblemLabel);
            // The label is filled after the view is created, so the test waits for the text before
            // asserting on it.
            PortalStandIn.waitFor(() -> reason.getText().toString().contains("Pneumonia"));
            assertTrue(reason.getText().toString(), reason.getText().toString().contains("Pneumonia"));
        } finally {
            server.stop();
        }
    }
}
