/*
 * Exercises the public alerts API against the fake portal server from PortalTestBase, logged in
 * with MYCHARTMESSAGES as the only feature. Answers arrive asynchronously through Callback, so
 * each test polls with PortalStandIn.waitFor until one of its fields is set. The tests cover a
 * successful load and the intent for the resulting alert, a server failure, and a patient refused
 * before any request. They also cover AlertManager.invalidateAlerts, whose local broadcast must
 * come only after the reload has stored the new alerts.
 */
package epic.mychart.android.library.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.api.alerts.WPAPIAlerts;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.utilities.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Alerts for the host (job 12) and the alerts the patient opens (job 36): the patient's alerts
 * come from the portal's alerts request, an alert opens its screen, and an invalidated patient's
 * alerts are loaded again before the broadcast the host listens to names the patient.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientAlertsTest extends PortalTestBase {

    /**
     * The Robolectric application, used for every call that needs a Context.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test starts logged in, so SessionStore.getCurrentAccount returns a patient from
        // this session.
        server.login(new String[]{"MYCHARTMESSAGES"}, "");
    }

    /**
     * Records whichever way the API answers. received stays null until a success arrives, and
     * failures collects every error so a test can assert exactly one. The AtomicReference makes
     * the list set by the callback visible to the test's polling loop.
     */
    private static class Callback implements WPAPIAlerts.IWPAlertsCallback {
        final AtomicReference<List<IWPAlert>> received = new AtomicReference<>();
        final List<WPError> failures = new ArrayList<>();

        @Override
        public void onAlertsReceived(List<IWPAlert> alerts) {
            received.set(alerts);
        }

        @Override
        public void onAlertsFailed(IWPPatient patient, WPError error) {
            failures.add(error);
        }
    }

    @Test
    public void thePatientsAlertsComeFromTheServerAndOpenTheirScreen() throws Exception {
        server.reply("/alerts", "<GetAlertsResponse><Alerts>"
                + "<Alert><Count>3</Count><Type>" + AlertType.NEW_MESSAGE.getTypeInt() + "</Type><Priority>5</Priority></Alert>"
                + "</Alerts></GetAlertsResponse>");
        PatientAccess patient = SessionStore.getCurrentAccount();
        Callback callback = new Callback();

        WPAPIAlerts.getAlertsForPatient(context, patient, callback);
        // The wait ends on either outcome. A failure stops it early, and the assert below then
        // reports the errors as its message.
        PortalStandIn.waitFor(() -> callback.received.get() != null || !callback.failures.isEmpty());

        assertTrue(callback.failures.toString(), callback.failures.isEmpty());
        // The server's request log must hold exactly this GET path as its first entry.
        assertEquals("GET /MyChart/MobileServices_2019/0/alerts", server.requests.get(0));
        List<IWPAlert> alerts = callback.received.get();
        assertEquals(1, alerts.size());
        assertEquals(3, alerts.get(0).getCount());
        // Each returned alert is tied to the very PatientAccess object passed in.
        assertSame(patient, alerts.get(0).getPatient());

        // Several new messages open the inbox.
        Intent intent = WPAPIAlerts.getActivityIntent(context, alerts.get(0));
        assertNotNull(intent);
        assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void aFailedRequestIsReportedForThePatient() throws Exception {
        server.fail("/alerts", 500);
        Callback callback = new Callback();

        WPAPIAlerts.getAlertsForPatient(context, SessionStore.getCurrentAccount(), callback);
        // Only a failure ends this wait; the null check below confirms that no success came with
        // it.
        PortalStandIn.waitFor(() -> !callback.failures.isEmpty());

        assertEquals(1, callback.failures.size());
        assertNull("nothing was received", callback.received.get());
    }

    @Test
    public void aPatientOutsideTheSessionIsRefusedWithoutARequest() {
        Callback callback = new Callback();
        // A PatientAccess built with null is not one of the session's patients. It is refused at
        // once, with no wait needed, and the next asserts expect MISSING_SECURITY and an empty
        // request log.
        WPAPIAlerts.getAlertsForPatient(context, new PatientAccess(null), callback);

        assertEquals(1, callback.failures.size());
        assertEquals(WPError.WPErrorType.MISSING_SECURITY, callback.failures.get(0).getErrorType());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void anInvalidatedPatientsAlertsAreLoadedAgainBeforeTheBroadcastNamesThem() throws Exception {
        server.reply("/alerts", "<GetAlertsResponse><Alerts>"
                + "<Alert><Count>4</Count><Type>" + AlertType.TODO_TASKS.getTypeInt() + "</Type><Priority>5</Priority></Alert>"
                + "</Alerts></GetAlertsResponse>");
        final PatientAccess patient = SessionStore.getCurrentAccount();
        final AtomicReference<IWPPatient> named = new AtomicReference<>();
        final AtomicReference<List<BaseAlert>> stored = new AtomicReference<>();
        // The receiver reads AlertManager's stored alerts at the moment the broadcast arrives.
        // That captures whether the reload had finished before the broadcast was sent.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                named.set(WPAPIAlerts.getPatientFromInvalidateBroadcast(intent));
                stored.set(AlertManager.getInstance().getAlerts(patient));
            }
        }, new IntentFilter(WPAPIAlerts.PATIENT_ALERT_INVALIDATED));

        // Invalidating starts a reload for this patient; the test then waits until the receiver
        // has seen the broadcast.
        AlertManager.getInstance().invalidateAlerts(context, patient);
        PortalStandIn.waitFor(() -> named.get() != null);

        // The host re-reads the alerts on the broadcast: they are the ones loaded again.
        assertEquals("[GET /MyChart/MobileServices_2019/0/alerts]", server.requests.toString());
        assertSame(patient, named.get());
        assertEquals(1, stored.get().size());
        // The count of 4 matches the reply set up for this test, not any alerts loaded earlier.
        assertEquals(4, stored.get().get(0).getCount());
    }
}
