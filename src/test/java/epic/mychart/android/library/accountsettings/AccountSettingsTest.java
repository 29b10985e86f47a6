/*
 * Drives the account settings screens against the portal server from PortalTestBase. setUp
 * registers replies for the device list, notification preferences and device removal, and each
 * test logs in through LoginThroughLibrary with a feature set and opens AccountSettingsActivity
 * from the library's intent. It then polls with PortalStandIn.waitFor until server replies reach
 * the views. Robolectric only records started activities, so the follow-up screens are built by
 * hand from the recorded intents, and their results are passed back with receiveResult. The
 * server's recorded requests and bodies show what was sent, and Device state is process-wide, so
 * tearDown turns it off.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorVerifyInfoFragment;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.accountsettings.WPAPIAccountSettings;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.prelogin.InMemoryAndroidKeyStore;
import epic.mychart.android.library.prelogin.LoginThroughLibrary;
import epic.mychart.android.library.utilities.DeviceCredentialStore;
import epic.mychart.android.library.utilities.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Account settings after login: the screen lists the devices registered with the account, and
 * removing one asks first, then removes it on the server and from the list; the notification
 * preferences open from it, and a changed choice is saved on the server. Push notifications,
 * the fingerprint login and two-factor authentication are turned on or off from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends PortalTestBase {

    /**
     * 0x1 of 2016 is push notifications, which the device list belongs to; 0x4 the editing of the
     * notification preferences.
     */
    private static final String FEATURES = "<Available2016Features>5</Available2016Features>";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Two devices, D1 and D2, with push on only for the first. The removal test deletes D2 and
        // expects only D1 to remain.
        server.reply("/getDevices", "<GetDevicesResponse><Devices>"
                + "<Device><ID>D1</ID><Name>Kitchen phone</Name><Info>Android</Info><Token>K1</Token><PushEnabled>true</PushEnabled></Device>"
                + "<Device><ID>D2</ID><Name>Work tablet</Name><Info>Android</Info><Token>K2</Token><PushEnabled>false</PushEnabled></Device>"
                + "</Devices></GetDevicesResponse>");
        // One preference with Email enabled, out of the options Email and Push, so its row shows
        // two checkboxes with only Email checked.
        server.reply("/getPatientPreferences", "<GetPatientPreferencesResponse><Preferences>"
                + "<Preference><ID>1</ID><Name>New test results</Name><EnabledOptions><Option>Email</Option></EnabledOptions></Preference>"
                + "</Preferences><Options><Option>Email</Option><Option>Push</Option></Options></GetPatientPreferencesResponse>");
        // The save and remove replies report success, so the screens go on to finish or to update
        // their list.
        server.reply("/setPatientPreferences", "<boolean>true</boolean>");
        server.reply("/removeDevice", "<RemoveDeviceResponse><Success>true</Success></RemoveDeviceResponse>");
    }

    @After
    public void tearDown() {
        // This device is kept for the whole process.
        DeviceCredentialStore.getDevice().setState(Device.State.OFF);
    }

    /**
     * The login must come first, so the settings screen starts with a session. The feature set
     * passed in decides which rows appear, as the two-factor tests show.
     */
    private AccountSettingsActivity openSettings(String features) throws Exception {
        LoginThroughLibrary.logIn(server, features);
        return Robolectric.buildActivity(AccountSettingsActivity.class, WPAPIAccountSettings.makeAccountSettingsIntent(app))
                .setup().get();
    }

    /**
     * Idles the main looper so the confirmation dialog appears, and presses its positive button.
     * It then idles again so the work posted by the click runs before the test inspects the
     * result.
     */
    private static void clickPositive() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheDevicesAndRemovesOneAfterAsking() throws Exception {
        AccountSettingsActivity activity = openSettings(FEATURES);
        // The list is filled only after the getDevices reply arrives, so the test polls until both
        // rows are present.
        PortalStandIn.waitFor(() -> activity.findViewById(R.id.wp_devices_list) != null
                && ((ViewGroup) activity.findViewById(R.id.wp_devices_list)).getChildCount() == 2);
        ViewGroup list = activity.findViewById(R.id.wp_devices_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Work tablet", ((TextView) list.getChildAt(1).findViewById(R.id.wp_devices_row_name)).getText().toString());

        // Removing the second row, Work tablet, which is device D2, asks for confirmation before
        // anything is sent.
        list.getChildAt(1).findViewById(R.id.wp_devices_row_remove_button).performClick();
        clickPositive();
        PortalStandIn.waitFor(() -> ((ViewGroup) activity.findViewById(R.id.wp_devices_list)).getChildCount() == 1);

        // requests records each call as method and path, and bodies is indexed the same way, so
        // the index of the remove request gives its body, which must name D2.
        int remove = server.requests.indexOf("POST /MyChart_2014/removeDevice");
        assertTrue(server.requests.toString(), remove >= 0);
        assertTrue(server.bodies.get(remove), server.bodies.get(remove).contains("<DeviceID>D2</DeviceID>"));
        list = activity.findViewById(R.id.wp_devices_list);
        assertEquals(1, list.getChildCount());
        assertEquals("Kitchen phone", ((TextView) list.getChildAt(0).findViewById(R.id.wp_devices_row_name)).getText().toString());
    }

    @Test
    public void notificationPreferencesOpenFromTheSettingsAndAreSaved() throws Exception {
        AccountSettingsActivity settings = openSettings(FEATURES);
        // The preferences button becomes visible only once the screen has loaded, and the 0x4
        // feature is part of FEATURES, so the test waits for visibility rather than only
        // existence.
        PortalStandIn.waitFor(() -> settings.findViewById(R.id.wp_devices_preferences_button) != null
                && settings.findViewById(R.id.wp_devices_preferences_button).getVisibility() == android.view.View.VISIBLE);
        settings.findViewById(R.id.wp_devices_preferences_button).performClick();
        // The click only starts NotificationPreferencesActivity. Robolectric records the intent,
        // and the activity is built from it on the next line.
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(NotificationPreferencesActivity.class.getName(), open.getComponent().getClassName());

        NotificationPreferencesActivity preferences = Robolectric.buildActivity(NotificationPreferencesActivity.class, open).setup().get();
        PortalStandIn.waitFor(() -> ((ViewGroup) preferences.findViewById(R.id.wp_notification_preferences_list)).getChildCount() == 1);
        ViewGroup row = (ViewGroup) ((ViewGroup) preferences.findViewById(R.id.wp_notification_preferences_list)).getChildAt(0);
        assertEquals("New test results", ((TextView) row.findViewById(R.id.wp_notification_preference_name)).getText().toString());
        ViewGroup options = row.findViewById(R.id.wp_notification_preference_options);
        // The checkboxes follow the option order of the reply, Email first and then Push, and each
        // starts checked only if it is among the enabled options.
        CheckBox email = (CheckBox) options.getChildAt(0);
        CheckBox push = (CheckBox) options.getChildAt(1);
        assertTrue(email.isChecked());
        assertFalse(push.isChecked());

        push.setChecked(true);
        // Checking Push and saving sends both enabled options. The screen finishes with RESULT_OK
        // once the save reply says true.
        preferences.findViewById(R.id.wp_notification_preferences_save_button).performClick();
        PortalStandIn.waitFor(preferences::isFinishing);
        int save = server.requests.indexOf("POST /MyChart_2014/setPatientPreferences");
        assertTrue(server.requests.toString(), save >= 0);
        assertTrue(server.bodies.get(save), server.bodies.get(save).contains("<Option>Email</Option>")
                && server.bodies.get(save).contains("<Option>Push</Option>"));
        assertEquals(Activity.RESULT_OK, shadowOf(preferences).getResultCode());
    }

    @Test
    public void pushTurnsOffFromTheSettingsAndNeedsPlayServicesToTurnOn() throws Exception {
        // getDevice returns the one Device kept for the whole process, so state set here lasts
        // into later tests unless tearDown resets it.
        Device device = DeviceCredentialStore.getDevice();
        // This device is registered for push already: it has a push token and its user.
        PreferenceStore.putString(Device.PREF_PUSH_KEY, "K-this");
        // The device list includes this device's own id with push enabled, and the push switch
        // starts checked from that entry.
        server.reply("/getDevices", "<GetDevicesResponse><Devices><Device><ID>" + device.getId()
                + "</ID><Name>This phone</Name><Token>K3</Token><PushEnabled>true</PushEnabled></Device></Devices></GetDevicesResponse>");
        device.setUsername("pat");
        server.reply("/saveDevice", "<boolean>true</boolean>");
        AccountSettingsActivity settings = openSettings(FEATURES);
        PortalStandIn.waitFor(() -> settings.findViewById(R.id.wp_devices_push_switch) != null);
        CompoundButton push = settings.findViewById(R.id.wp_devices_push_switch);
        assertTrue(push.isChecked());

        // Turning the switch off sends saveDevice with PushEnabled false. The switch is polled
        // until it shows off, because it changes only after that reply.
        push.performClick();
        PortalStandIn.waitFor(() -> server.bodyOf("/saveDevice") != null);
        PortalStandIn.waitFor(() -> !((CompoundButton) settings.findViewById(R.id.wp_devices_push_switch)).isChecked());
        assertTrue(server.bodyOf("/saveDevice"), server.bodyOf("/saveDevice").contains("<PushEnabled>false</PushEnabled>"));
        assertEquals(Device.Status.OFF, Device.getStatus());

        // Push needs Google Play services, which this device lacks: turning it on fails and leaves it off.
        List<WPAPIAccountSettings.WPSetPushNotificationsStatusResult> results = new ArrayList<>();
        // Called with true to turn push on. The listener gets FAILED_TO_TURN_ON exactly once
        // before the call returns, since results is checked right after it, and the device state
        // is left OFF.
        WPAPIAccountSettings.setPushNotificationsStatus(app, new WPAPIAccountSettings.WPAPIPushNotificationsListener() {
            @Override
            public void onPushNotificationsStatusReturned(WPAPIAccountSettings.WPPushNotificationsStatus status) {
            }

            @Override
            public void onSetPushNotificationsStatusResultReturned(WPAPIAccountSettings.WPSetPushNotificationsStatusResult result) {
                results.add(result);
            }
        }, true);
        assertEquals(Collections.singletonList(WPAPIAccountSettings.WPSetPushNotificationsStatusResult.FAILED_TO_TURN_ON), results);
        assertEquals(Device.State.OFF, device.getState());
    }

    @Test
    public void fingerprintLoginIsTurnedOnAfterThePasswordAndOffAgain() throws Exception {
        // The fingerprint setup needs a key store, which is supplied in memory here before any
        // screen opens.
        InMemoryAndroidKeyStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        // The permission, detected hardware and one enrolled fingerprint are set before the screen
        // opens, and the switch is then expected to be visible.
        reader.setDefaultFingerprints(1);
        // The addDevice reply carries the token that the settings screen is expected to store
        // after the password check.
        server.reply("/addDevice", "<AddDeviceResponse><Status>Success</Status><Token>DEVICE-TOKEN</Token></AddDeviceResponse>");
        AccountSettingsActivity settings = openSettings(FEATURES);
        PortalStandIn.waitFor(() -> settings.findViewById(R.id.wp_devices_fingerprint_switch) != null);
        CompoundButton fingerprint = settings.findViewById(R.id.wp_devices_fingerprint_switch);
        assertEquals(View.VISIBLE, fingerprint.getVisibility());

        // Turning the switch on first asks for confirmation, then starts VerifyPasswordActivity
        // for a result instead of enabling the fingerprint login at once.
        fingerprint.performClick();
        clickPositive();
        ShadowActivity.IntentForResult verify = shadowOf(settings).getNextStartedActivityForResult();
        VerifyPasswordActivity password = Robolectric.buildActivity(VerifyPasswordActivity.class, verify.intent).setup().get();
        ((TextView) password.findViewById(R.id.wp_verify_password_field)).setText("secret");
        password.findViewById(R.id.wp_verify_password_button).performClick();
        PortalStandIn.waitFor(password::isFinishing);
        // The password screen's result is handed back by hand. Only after that does the settings
        // screen send addDevice with the password and store the token, which is why the test polls
        // for hasFingerprint.
        shadowOf(settings).receiveResult(verify.intent, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        PortalStandIn.waitFor(DeviceCredentialStore::hasFingerprint);

        assertTrue(server.bodyOf("/addDevice"), server.bodyOf("/addDevice").contains("<Password>secret</Password>"));
        assertEquals("DEVICE-TOKEN", DeviceCredentialStore.getToken());
        assertEquals("pat", DeviceCredentialStore.getUsername());
        assertTrue(((CompoundButton) settings.findViewById(R.id.wp_devices_fingerprint_switch)).isChecked());

        ((CompoundButton) settings.findViewById(R.id.wp_devices_fingerprint_switch)).performClick();
        // Turning the switch off also asks for confirmation; once confirmed, the stored
        // fingerprint login is gone and the switch shows off.
        clickPositive();
        assertFalse(DeviceCredentialStore.hasFingerprint());
        assertFalse(((CompoundButton) settings.findViewById(R.id.wp_devices_fingerprint_switch)).isChecked());
    }

    @Test
    public void aWrongPasswordThenTheRightOneIsCheckedTwiceOnOneScreen() throws Exception {
        // Only the login is done here; the password screen is started directly from its own
        // createIntent, with no settings screen.
        LoginThroughLibrary.logIn(server, FEATURES);
        VerifyPasswordActivity password = Robolectric.buildActivity(VerifyPasswordActivity.class,
                VerifyPasswordActivity.createIntent(app, "Fingerprint")).setup().get();
        // The authenticate reply is swapped between the two attempts. The button becomes enabled
        // again after the failed check, and the test uses that as the sign that the first check
        // has finished.
        server.reply("/authenticate", "<AuthenticateResponse><Status>Failed</Status></AuthenticateResponse>");
        ((TextView) password.findViewById(R.id.wp_verify_password_field)).setText("wrong");
        password.findViewById(R.id.wp_verify_password_button).performClick();
        PortalStandIn.waitFor(() -> password.findViewById(R.id.wp_verify_password_button).isEnabled());

        server.reply("/authenticate", "<AuthenticateResponse><Status>Success</Status></AuthenticateResponse>");
        ((TextView) password.findViewById(R.id.wp_verify_password_field)).setText("secret");
        password.findViewById(R.id.wp_verify_password_button).performClick();
        PortalStandIn.waitFor(password::isFinishing);

        // The same screen instance accepts the second, correct password and finishes with
        // RESULT_OK, so a failed attempt does not block another try.
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
    }

    /** Logs in with two-factor opt-in (0x4 of 2019) and opens the settings once the two-factor row shows. */
    private AccountSettingsActivity openTwoFactorSettings(boolean optedIn) throws Exception {
        // GetInfo is answered as JSON. Its IsOptedIn value decides whether the row opens the
        // opt-in or the opt-out workflow.
        server.reply("/TwoFactorAuthentication/GetInfo", "{\"AllowOptIn\":true,\"IsOptedIn\":" + optedIn + ",\"CanTrustDevice\":true,"
                + "\"UserDeliveryMethods\":[\"1\"],\"SystemDeliveryMethods\":[\"1\",\"2\"],\"Email\":\"pat@example.org\"}");
        // The 2016 features keep the device rows, and the added 2019 value makes the two-factor
        // row appear.
        AccountSettingsActivity settings = openSettings(FEATURES + "<Available2019Features>4</Available2019Features>");
        PortalStandIn.waitFor(() -> settings.findViewById(R.id.wp_devices_twofactor_button) != null
                && settings.findViewById(R.id.wp_devices_twofactor_button).getVisibility() == View.VISIBLE);
        return settings;
    }

    /** Taps the two-factor row and returns the workflow of the authentication component's screen it opens. */
    private static Object tapTwoFactorRow(AccountSettingsActivity settings) {
        settings.findViewById(R.id.wp_devices_twofactor_button).performClick();
        // The row starts ComponentActivity for a result. The test builds it from that intent and
        // idles the looper so its first fragment is added.
        Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ComponentActivity.class.getName(), open.getComponent().getClassName());
        ComponentActivity component = Robolectric.buildActivity(ComponentActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The workflow is read from the TwoFactorVerifyInfoFragment's arguments under
        // "twoFactorWorkflow". The result is null if no such fragment was added.
        return component.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof TwoFactorVerifyInfoFragment)
                .map(fragment -> fragment.requireArguments().getSerializable("twoFactorWorkflow")).findFirst().orElse(null);
    }

    @Test
    public void twoFactorOptInOpensTheAuthenticationComponent() throws Exception {
        assertEquals(TwoFactorWorkflow.OptIn, tapTwoFactorRow(openTwoFactorSettings(false)));
    }

    @Test
    public void anOptedInUserTurnsTwoFactorOffFromTheRow() throws Exception {
        assertEquals(TwoFactorWorkflow.OptOut, tapTwoFactorRow(openTwoFactorSettings(true)));
    }

    @Test
    public void aTwoFactorChangeReloadsTheTwoFactorInformation() throws Exception {
        AccountSettingsActivity settings = openTwoFactorSettings(true);
        settings.findViewById(R.id.wp_devices_twofactor_button).performClick();
        // The intent is taken now, but the result is delivered only after GetInfo's reply changes,
        // so the reload that follows RESULT_OK reads the opted-out state.
        Intent change = shadowOf(settings).getNextStartedActivityForResult().intent;
        server.reply("/TwoFactorAuthentication/GetInfo", "{\"AllowOptIn\":true,\"IsOptedIn\":false,"
                + "\"UserDeliveryMethods\":[\"1\"],\"SystemDeliveryMethods\":[\"1\",\"2\"]}");
        shadowOf(settings).receiveResult(change, Activity.RESULT_OK, new Intent());
        // Waits for a second GetInfo request and for the frame to show again. The reloaded state
        // then makes the same row open the opt-in workflow.
        PortalStandIn.waitFor(() -> server.requests.stream().filter(r -> r.endsWith("/GetInfo")).count() == 2
                && settings.findViewById(R.id.wp_devices_frame).getVisibility() == View.VISIBLE);

        assertEquals(TwoFactorWorkflow.OptIn, tapTwoFactorRow(settings));
    }
}
