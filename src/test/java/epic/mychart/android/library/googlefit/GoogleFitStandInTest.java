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

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 76: linking Google Fit exchanges the sign-in's code for tokens, and a sync refreshes the
 * access token and reads the readings, here from the stand-in stubs/servers/googlefit_server.py
 * that the Google API host preference points at.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitStandInTest {

    private static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";

    private Process server;
    private Context context;
    private GoogleFitTokens tokens;
    private boolean failed;
    private boolean done;

    @Before
    public void setUp() throws Exception {
        server = new ProcessBuilder("python3", new File("stubs/servers/googlefit_server.py").getPath(),
                "--host", "127.0.0.1", "--port", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        Matcher matcher = Pattern.compile("(http://127\\.0\\.0\\.1:\\d+)/").matcher(String.valueOf(line));
        assertTrue("the stand-in did not start: " + line, matcher.find());
        context = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(context);
        PreferenceStore.putString(FlowsheetRowType.PREF_GOOGLE_API_HOST, matcher.group(1));
    }

    @After
    public void tearDown() throws Exception {
        PreferenceStore.remove(FlowsheetRowType.PREF_GOOGLE_API_HOST);
        server.destroy();
        server.waitFor(5, TimeUnit.SECONDS);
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
        long end = System.currentTimeMillis() + 10000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the exchange did not finish", done);
    }

    private List<FlowsheetReading> sync(String refreshToken) {
        final List<FlowsheetReading>[] delivered = new List[1];
        GoogleFitSyncTask task = new GoogleFitSyncTask(context, "acct-1", refreshToken, CLIENT_ID, CLIENT_SECRET, 7,
                new int[] {FlowsheetRowType.WEIGHT.getValue()}, Collections.singletonMap(FlowsheetRowType.WEIGHT.getValue(), "kg"),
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
        task.deliverResults(task.fetchReadings());
        return delivered[0];
    }

    @Test
    public void codeIsExchangedOnceAndASyncReadsTheWeekOfReadings() throws Exception {
        exchange("4/fit-demo-code-1");
        assertFalse(failed);
        assertTrue(tokens.getRefreshToken().startsWith("1//"));
        assertTrue(tokens.getAccessToken().startsWith("ya29."));
        assertEquals(3600, tokens.getExpiresIn());

        List<FlowsheetReading> readings = sync(tokens.getRefreshToken());

        // The data file holds three weights in the last week: 81.4, 81.0 and 80.7 kg.
        assertEquals(3, readings.size());
        assertEquals(80.7, readings.get(2).getValue(), 1e-9);
    }

    @Test
    public void aUsedCodeGivesNoRefreshTokenAndARevokedOneAsksToSignInAgain() throws Exception {
        exchange("4/fit-demo-code-2");
        exchange("4/fit-demo-code-2");
        // The exchange reports an empty result, which the links screen treats as a failure.
        assertEquals("", tokens.getRefreshToken());

        assertTrue(sync("1//revoked").isEmpty());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }
}
