/*
 * Checks WPAPIPatientManager on a LoggedInSession built from a patient-access list of two
 * accounts. The list comes back in the order given, with the first account as the current patient.
 * setCurrentPatient then makes the second account current and sends one ACTION_PATIENT_CHANGED
 * broadcast through LocalBroadcastManager. After the switch, the features allowed follow the new
 * patient's enabled features. tearDown stops the session so it does not carry into other tests.
 */
package epic.mychart.android.library.api.patient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.messages.WPAPIMessages;
import epic.mychart.android.library.prelogin.LoggedInSession;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 7: after login the host lists the user's patients (self and proxy) and switches the current
 * one; the library's features then follow the chosen patient.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientSwitchTest {

    private LoggedInSession session;

    @After
    public void tearDown() {
        if (session != null) {
            session.stop();
        }
    }

    @Test
    public void theHostSwitchesFromSelfToAProxy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        // A1 lists INBOX among its enabled features and P2 lists none; that difference is what the
        // two message-list access checks below see.
        session = new LoggedInSession("<PatientAccesses>"
                + "<PatientAccess><AccountId>A1</AccountId><Name>Pat Doe</Name><EnabledFeatures><string>INBOX</string></EnabledFeatures></PatientAccess>"
                + "<PatientAccess><AccountId>P2</AccountId><Name>Kid Doe</Name><EnabledFeatures></EnabledFeatures></PatientAccess>"
                + "</PatientAccesses>");
        final List<Intent> changes = new ArrayList<>();
        // The receiver is registered before the switch so it counts every change broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter(SessionStore.ACTION_PATIENT_CHANGED));

        List<IWPPatient> patients = WPAPIPatientManager.getPatients();
        assertEquals(2, patients.size());
        assertEquals("Pat Doe", patients.get(0).getName());
        assertEquals("Kid Doe", patients.get(1).getName());
        assertEquals("A1", WPAPIPatientManager.getCurrentPatient().getAccountId());
        // With A1 current, its INBOX feature allows the message list.
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIMessages.accessResultForMessageList());

        WPAPIPatientManager.setCurrentPatient(app, patients.get(1));
        // LocalBroadcastManager delivers broadcasts through the main looper, so the looper is
        // idled before the count is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("P2", WPAPIPatientManager.getCurrentPatient().getAccountId());
        // Exactly one broadcast arrives for the single switch.
        assertEquals(1, changes.size());
        // P2 has no enabled features, so the same check now gives MISSING_SECURITY.
        assertEquals(WPAccessResult.MISSING_SECURITY, WPAPIMessages.accessResultForMessageList());
    }
}
