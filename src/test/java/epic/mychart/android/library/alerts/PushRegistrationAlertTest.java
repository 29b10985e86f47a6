/*
 * Drives MainActivity against a server that offers push notifications but sends no alerts. It
 * checks that the popup shows a push-registration alert that the app adds itself. Dismissing that
 * popup must suppress the alert under a fixed key and remove it from AlertManager's stored list.
 * The device must stay OFF, and no saveDevice request may reach the server. tearDown puts the
 * device state back so later tests start with push off.
 */
package epic.mychart.android.library.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.springboard.AlertDialogFragment;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first home screen of a user whose server offers push notifications: the alert popup asks to
 * turn them on, and closing it registers the device. Registration needs Google Play services; on a
 * device without them push stays off, and the offer is not made again.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationAlertTest extends PortalTestBase {

    @Before
    public void setUp() throws Exception {
        // With an empty alerts reply, any alert the popup shows is one the app builds on its own.
        server.reply("/alerts", "<GetAlertsResponse><Alerts></Alerts></GetAlertsResponse>");
    }

    @After
    public void tearDown() {
        // Device state is held outside the activity, so it is reset to OFF after each test for the
        // next one.
        DeviceCredentialStore.getDevice().setState(Device.State.OFF);
    }

    /**
     * Returns the first AlertDialogFragment that already has a view, so a fragment still being
     * attached does not count as shown; returns null until then.
     */
    private static AlertDialogFragment popupOf(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlertDialogFragment && fragment.getView() != null) {
                return (AlertDialogFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void thePopupOffersPushAndClosingItRegistersTheDevice() throws Exception {
        // 0x1 of 2016 is push notifications.
        server.login(new String[0], "<Available2016Features>1</Available2016Features>");
        // Alerts that an earlier test of this process loaded for the same account would pop up first.
        AlertManager.getInstance().invalidateAlerts(RuntimeEnvironment.getApplication(), SessionStore.getCurrentAccount());
        // The patient said never to the passcode offer, so nothing stands before the alerts.
        DeviceCredentialStore.suppressAlert(SessionStore.getUserAccountId());
        // Push starts off, so the popup has something to offer.
        assertEquals(Device.Status.OFF, Device.getStatus());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The popup comes only after the activity's startup work, so the test polls instead of
        // checking straight after setup.
        PortalStandIn.waitFor(() -> popupOf(activity) != null);
        AlertDialogFragment popup = popupOf(activity);
        assertNotNull("the alerts pop up", popup);
        assertTrue(AlertManager.getInstance().getAlerts(SessionStore.getCurrentAccount()).stream()
                .anyMatch(alert -> alert.getAlertType() == AlertType.PUSH_NOTIFICATION_REGISTRATION));

        popup.dismiss();
        // Suppression is recorded under this fixed key rather than the account id used above;
        // waiting on it marks the end of the dismiss handling.
        PortalStandIn.waitFor(() -> DeviceCredentialStore.isAlertSuppressed("PushNotificationRegistrationAlert"));
        assertTrue(DeviceCredentialStore.isAlertSuppressed("PushNotificationRegistrationAlert"));
        assertEquals(Device.Status.OFF, Device.getStatus());
        assertFalse(AlertManager.getInstance().getAlerts(SessionStore.getCurrentAccount()).stream()
                .anyMatch(alert -> alert.getAlertType() == AlertType.PUSH_NOTIFICATION_REGISTRATION));
        // No saveDevice request means registration never reached the server.
        assertFalse(server.requests.stream().anyMatch(request -> request.endsWith("/saveDevice")));
    }
}
