/*
 * Drives PushNotificationService directly through a Robolectric service controller and checks its
 * two entry points. onNewToken stores the key on the device record in DeviceCredentialStore and
 * posts it to /saveDevice. onMessageReceived posts a notification and keeps the message's server
 * and details link, which a later login sends to /pushnotificationDetails. The shadow reports Play
 * services as present, and teardown resets the device state and deep link state these flows
 * change.
 */
package epic.mychart.android.library.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.api.springboard.WPAPISpringboard;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.general.DeepLinkLauncher;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.prelogin.LoginThroughLibrary;
import epic.mychart.android.library.springboard.DeepLinkMainActivity;
import epic.mychart.android.library.utilities.DeviceCredentialStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The app's push service: a new token of this device is kept and registered for the logged-in
 * user; a message shows a notification that opens the app, and after login its details link gives
 * the deep link that the springboard opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushNotificationServiceTest.PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class PushNotificationServiceTest extends PortalTestBase {

    /** This device has Google Play services, which push needs. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        /**
         * Replaces the real availability check for every test here, so code that asks
         * GoogleApiAvailability always sees ConnectionResult.SUCCESS and goes on with push.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * JUnit builds a new instance for each test method, so every test gets its own application
     * reference and a freshly created service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<PushNotificationService> service = Robolectric.buildService(PushNotificationService.class).create();

    /**
     * The device state and the pending deep link are read through static calls rather than through
     * this instance. Without resetting them, the next test would start with push switched on or
     * with a deep link still waiting.
     */
    @After
    public void tearDown() {
        service.destroy();
        DeviceCredentialStore.getDevice().setState(Device.State.OFF);
        DeepLinkLauncher.resetDeepLinkState();
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredForTheUser() throws Exception {
        // 0x1 of 2016 is push notifications, which are on for this device.
        LoginThroughLibrary.logIn(server, "<Available2016Features>1</Available2016Features>");
        // Push is switched on for the device before the token arrives, and the reply is set up
        // before the token because the service contacts /saveDevice without being prompted again.
        DeviceCredentialStore.getDevice().setState(Device.State.ON);
        server.reply("/saveDevice", "<boolean>true</boolean>");

        service.get().onNewToken("TOKEN-2");
        // The registration is sent off the calling thread, so the test waits until a request body
        // exists before checking it.
        PortalStandIn.waitFor(() -> server.bodyOf("/saveDevice") != null);

        // The stored key and the posted PushToken both equal the new token, which shows that the
        // same value is kept on the device and registered with the server.
        assertEquals("TOKEN-2", DeviceCredentialStore.getDevice().getKey());
        assertTrue(server.bodyOf("/saveDevice"), server.bodyOf("/saveDevice").contains("<PushToken>TOKEN-2</PushToken>"));
    }

    @Test
    public void aTappedMessageOpensItsDeepLinkAfterLogin() throws Exception {
        Bundle data = new Bundle();
        data.putString("orgid", "ORGA");
        data.putString("wprid", "A1");
        // The server value is only the host of the test server's URL. The details request after
        // login must therefore rebuild the full address from that host.
        data.putString("server", Uri.parse(server.url("")).getHost());
        data.putString("detailslink", "PN-7");
        data.putString("message", "You have a new message.");
        // Only the data bundle is set on the message, so everything the service shows and keeps
        // comes from these keys.
        service.get().onMessageReceived(new RemoteMessage(data));

        // The notification manager's list is expected to hold exactly this message's notification
        // at index 0. The content text is the bundle's message value.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("You have a new message.", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent matches the app's launch activity, not a feature screen, so the deep link
        // can only be opened after the app logs in.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), tap.getComponent());

        // The app opened by the tap logs in; 0x200 of 2019 is push deep links.
        server.reply("/pushnotificationDetails", "{\"Details\":{\"DeepLinkURL\":\"epicmychart://messages?orgid=ORGA&wprid=A1\"}}");
        // The patient access is account A1 with INBOX enabled, matching the wprid A1 in the deep
        // link. That makes the messages link usable for an account the user has.
        LoginThroughLibrary.logIn(server, "<Available2019Features>512</Available2019Features>", "<PatientAccesses><PatientAccess>"
                + "<AccountId>A1</AccountId><Name>Pat Doe</Name><EnabledFeatures><string>INBOX</string></EnabledFeatures>"
                + "</PatientAccess></PatientAccesses>");
        // The details link PN-7 appears in the request body, which shows the login used the
        // parameters kept from the tapped message.
        assertTrue(server.bodyOf("/pushnotificationDetails"), server.bodyOf("/pushnotificationDetails").contains("PN-7"));

        // The springboard intent resolves to DeepLinkMainActivity only when a deep link is
        // pending. Setting up that activity then starts MessagesActivity from the messages URL.
        Intent springboard = WPAPISpringboard.makeSpringboardIntent(app);
        assertEquals(DeepLinkMainActivity.class.getName(), springboard.getComponent().getClassName());
        DeepLinkMainActivity main = Robolectric.buildActivity(DeepLinkMainActivity.class, springboard).setup().get();
        assertEquals(MessagesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMessageKeepsItsServerForALoginAfterARestart() throws Exception {
        Bundle data = new Bundle();
        data.putString("server", Uri.parse(server.url("")).getHost());
        data.putString("detailslink", "PN-8");
        service.get().onMessageReceived(new RemoteMessage(data));
        // A new process starts with none of the push's parameters in memory.
        PushNotificationManager.getInstance().clearParameters();

        server.reply("/pushnotificationDetails", "{\"Details\":{\"DeepLinkURL\":\"epicmychart://messages?orgid=ORGA&wprid=A1\"}}");
        LoginThroughLibrary.logIn(server, "<Available2019Features>512</Available2019Features>");
        // String.valueOf turns a missing body into the text null, so the assertion fails with the
        // request list instead of throwing a NullPointerException.
        assertTrue(server.requests.toString(), String.valueOf(server.bodyOf("/pushnotificationDetails")).contains("PN-8"));
    }
}
