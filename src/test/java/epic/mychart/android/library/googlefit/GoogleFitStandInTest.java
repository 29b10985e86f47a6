/*
 * Runs the Google Fit token exchange and sync against a local server started from a script, whose
 * base URL is stored under the Google API host preference. The exchange helper starts
 * GoogleFitRequests.exchangeTokenAsync and idles the main looper until the callback fires. The
 * sync helper runs GoogleFitSyncTask's fetch and delivery directly on the test thread. valueOn
 * then picks the single reading for a given day. Tests cover weights, daily step sums, paired
 * blood pressure readings, a reused code and a revoked refresh token.
 */
package epic.mychart.android.library.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowType;
import epic.mychart.android.library.utilities.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.servers.StandInServer;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Job 76: linking Google Fit exchanges the sign-in's code for tokens, and a sync refreshes the
 * access token and reads the readings, here from the stand-in stubs/servers/googlefit_server.py
 * that the Google API host preference points at.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitStandInTest {

    /**
     * The same credentials go to every exchange and every sync.
     */
    private static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";

    /**
     * Holds the tokens and flags set by the exchange callback. exchange resets them before each
     * call.
     */
    private StandInServer server;
    private Context context;
    private GoogleFitTokens tokens;
    private boolean failed;
    private boolean done;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer("googlefit_server.py");
        context = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(context);
        // Points the Google API host at the local server, so every request the code under test
        // makes goes there.
        PreferenceStore.putString(FlowsheetRowType.PREF_GOOGLE_API_HOST, server.baseUrl);
    }

    @After
    public void tearDown() throws Exception {
        // Removes the host preference before stopping the server, so later tests are not sent to a
        // server that is gone.
        PreferenceStore.remove(FlowsheetRowType.PREF_GOOGLE_API_HOST);
        server.stop();
    }

    private void exchange(String code) throws InterruptedException {
        tokens = null;
        failed = false;
        done = false;
        GoogleFitRequests.exchangeTokenAsync(code, CLIENT_ID, CLIENT_SECRET, new GoogleFitRequests.TaskCallback() {
            @Override
            public void onSuccess(GoogleFitTokens token) {
                tokens = token;
                done = true;
            }

            @Override
            public void onFailure() {
                failed = true;
                done = true;
            }
        });
        // Polls for up to 10000 ms. Each pass idles the main looper so a callback posted there can
        // run, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A hung exchange fails here with a message, not later with a null tokens.
        assertTrue("the exchange did not finish", done);
    }

    private List<FlowsheetReading> sync(String refreshToken, FlowsheetRowType type) {
        // The one-element array lets the anonymous callback store a result. The result stays null
        // if neither callback method runs.
        final List<FlowsheetReading>[] delivered = new List[1];
        // Only the requested row is synced, and its unit is given as kg.
        GoogleFitSyncTask task = new GoogleFitSyncTask(context, "acct-1", refreshToken, CLIENT_ID, CLIENT_SECRET, 7,
                new int[] {type.getValue()}, Collections.singletonMap(type.getValue(), "kg"),
                new GoogleFitSyncTask.SyncCallback() {
                    @Override
                    public void onReadingsReady(List<FlowsheetReading> readings, Map<Integer, String> nextPageTokens) {
                        delivered[0] = readings;
                    }

                    @Override
                    public void onNoReadings() {
                        delivered[0] = Collections.emptyList();
                    }
                });
        // Calling fetchReadings and then deliverResults runs the task in one step on this thread,
        // so no waiting is needed. Both callbacks have run before the method returns.
        task.deliverResults(task.fetchReadings());
        return delivered[0];
    }

    @Test
    public void codeIsExchangedOnceAndASyncReadsTheWeekOfReadings() throws Exception {
        exchange("4/fit-demo-code-1");
        assertFalse(failed);
        assertTrue(tokens.getRefreshToken().startsWith("1//"));
        assertTrue(tokens.getAccessToken().startsWith("ya29."));
        // The expiry is compared as the plain number the exchange returned.
        assertEquals(3600, tokens.getExpiresIn());

        // The refresh token from the exchange is all a sync needs. The task obtains its own access
        // token.
        List<FlowsheetReading> readings = sync(tokens.getRefreshToken(), FlowsheetRowType.WEIGHT);

        // The data file holds weights of 81.4 and 81.0 kg in the last week (and 80.7 kg later today).
        assertEquals(81.4, valueOn(readings, -6), 1e-9);
        assertEquals(81.0, valueOn(readings, -3), 1e-9);
    }

    @Test
    public void stepsAreSummedPerDay() throws Exception {
        exchange("4/fit-demo-code-3");

        // Step counts on the same day must come back as one summed reading, or valueOn's
        // one-reading-a-day assertion fails.
        List<FlowsheetReading> readings = sync(tokens.getRefreshToken(), FlowsheetRowType.STEP_COUNT);

        // Two days hold two counts each: 3120 + 2950 six days ago and 2500 + 3900 three days ago.
        assertEquals(6070, valueOn(readings, -6), 0.0);
        // Five days ago there is only one count, so the value passes through unchanged.
        assertEquals(4410, valueOn(readings, -5), 0.0);
        assertEquals(6400, valueOn(readings, -3), 0.0);
    }

    @Test
    public void aBloodPressureSyncReadsBothValues() throws Exception {
        exchange("4/fit-demo-code-1");

        // Only the systolic row is requested, yet each blood pressure point yields two readings in
        // a fixed order: systolic first, then diastolic.
        List<FlowsheetReading> readings = sync(tokens.getRefreshToken(), FlowsheetRowType.SYSTOLIC);

        // The data file's first point, five days ago, is 128/84: a systolic and a diastolic reading.
        assertEquals(FlowsheetRowType.SYSTOLIC.getValue(), readings.get(0).getDataType());
        assertEquals(128.0, readings.get(0).getValue(), 1e-9);
        assertEquals(FlowsheetRowType.DIASTOLIC.getValue(), readings.get(1).getDataType());
        assertEquals(84.0, readings.get(1).getValue(), 1e-9);
    }

    /** @return The value of the one reading of the day (days from today), or -1. */
    private static double valueOn(List<FlowsheetReading> readings, int days) {
        Calendar day = Calendar.getInstance();
        // The target day is today moved by the given number of days. A negative number means the
        // past.
        day.add(Calendar.DAY_OF_MONTH, days);
        double value = -1;
        for (FlowsheetReading reading : readings) {
            Calendar date = Calendar.getInstance();
            date.setTime(reading.getDate());
            // Matching year and day of year ignores the time of day, so any reading on that date
            // counts.
            if (date.get(Calendar.YEAR) == day.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                // Finding a second reading on the same day fails the test instead of silently
                // keeping the later value.
                assertEquals("one reading a day", -1, value, 0.0);
                value = reading.getValue();
            }
        }
        return value;
    }

    @Test
    public void aUsedCodeGivesNoRefreshTokenAndARevokedOneAsksToSignInAgain() throws Exception {
        exchange("4/fit-demo-code-2");
        // The same code is exchanged a second time.
        exchange("4/fit-demo-code-2");
        // The exchange reports an empty result, which the links screen treats as a failure.
        assertEquals("", tokens.getRefreshToken());

        // A revoked refresh token yields no readings and exactly one notification.
        assertTrue(sync("1//revoked", FlowsheetRowType.WEIGHT).isEmpty());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }
}
