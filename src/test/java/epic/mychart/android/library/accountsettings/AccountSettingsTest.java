package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.accountsettings.WPAPIAccountSettings;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Account settings after login: the screen lists the devices registered with the account, and
 * removing one asks first, then removes it on the server and from the list; the notification
 * preferences open from it, and a changed choice is saved on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    private HttpServer server;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        SessionStore.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // 0x1 of 2016 is push notifications, which the device list belongs to; 0x4 the editing of
        // the notification preferences.
        replies.put("/authenticate", "<AuthenticateResponse><Status>Success</Status><Ticket>T-1</Ticket>"
                + "<AccountId>A1</AccountId><Name>Pat Doe</Name><IsPatient>true</IsPatient>"
                + "<DeviceTimeout>15</DeviceTimeout><TicketTimeout>20</TicketTimeout>"
                + "<Available2016Features>5</Available2016Features></AuthenticateResponse>");
        replies.put("/patientAccesses", "<PatientAccesses><PatientAccess><AccountId>A1</AccountId>"
                + "<Name>Pat Doe</Name><EnabledFeatures></EnabledFeatures><DisabledFeatures></DisabledFeatures></PatientAccess></PatientAccesses>");
        replies.put("/getDevices", "<GetDevicesResponse><Devices>"
                + "<Device><ID>D1</ID><Name>Kitchen phone</Name><Info>Android</Info><Token>K1</Token><PushEnabled>true</PushEnabled></Device>"
                + "<Device><ID>D2</ID><Name>Work tablet</Name><Info>Android</Info><Token>K2</Token><PushEnabled>false</PushEnabled></Device>"
                + "</Devices></GetDevicesResponse>");
        replies.put("/getPatientPreferences", "<GetPatientPreferencesResponse><Preferences>"
                + "<Preference><ID>1</ID><Name>New test results</Name><EnabledOptions><Option>Email</Option></EnabledOptions></Preference>"
                + "</Preferences><Options><Option>Email</Option><Option>Push</Option></Options></GetPatientPreferencesResponse>");
        replies.put("/setPatientPreferences", "<boolean>true</boolean>");
        replies.put("/removeDevice", "<RemoveDeviceResponse><Success>true</Success></RemoveDeviceResponse>");
    }

    @After
    public void tearDown() {
        server.stop(0);
        SessionStore.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        try (InputStream in = exchange.getRequestBody()) {
            bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String reply = null;
        for (Map.Entry<String, String> entry : replies.entrySet()) {
            if (path.endsWith(entry.getKey())) {
                reply = entry.getValue();
            }
        }
        byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void logIn() throws Exception {
        WebServer organization = XmlUtils.parse("<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name><Url>http://127.0.0.1:"
                + server.getAddress().getPort() + "/MyChart</Url></WebServer>", "WebServer", WebServer.class);
        final int[] result = {Integer.MIN_VALUE};
        AuthenticationService.libraryLogin(new AuthenticationService.ActivityHost() {
            @Override
            public Context getContext() {
                return app;
            }

            @Override
            public FragmentManager getSupportFragmentManager() {
                return null;
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                result[0] = resultCode;
            }
        }, "pat", "secret", organization, 9);
        waitFor(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(Activity.RESULT_OK, result[0]);
    }

    @Test
    public void listsTheDevicesAndRemovesOneAfterAsking() throws Exception {
        logIn();
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class,
                WPAPIAccountSettings.makeAccountSettingsIntent(app)).setup().get();
        waitFor(() -> activity.findViewById(R.id.wp_devices_list) != null
                && ((ViewGroup) activity.findViewById(R.id.wp_devices_list)).getChildCount() == 2);
        ViewGroup list = activity.findViewById(R.id.wp_devices_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Work tablet", ((TextView) list.getChildAt(1).findViewById(R.id.wp_devices_row_name)).getText().toString());

        list.getChildAt(1).findViewById(R.id.wp_devices_row_remove_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.wp_devices_list)).getChildCount() == 1);

        int remove = requests.indexOf("POST /MyChart_2014/removeDevice");
        assertTrue(requests.toString(), remove >= 0);
        assertTrue(bodies.get(remove), bodies.get(remove).contains("<DeviceID>D2</DeviceID>"));
        list = activity.findViewById(R.id.wp_devices_list);
        assertEquals(1, list.getChildCount());
        assertEquals("Kitchen phone", ((TextView) list.getChildAt(0).findViewById(R.id.wp_devices_row_name)).getText().toString());
    }

    @Test
    public void notificationPreferencesOpenFromTheSettingsAndAreSaved() throws Exception {
        logIn();
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class,
                WPAPIAccountSettings.makeAccountSettingsIntent(app)).setup().get();
        waitFor(() -> settings.findViewById(R.id.wp_devices_preferences_button) != null
                && settings.findViewById(R.id.wp_devices_preferences_button).getVisibility() == android.view.View.VISIBLE);
        settings.findViewById(R.id.wp_devices_preferences_button).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(NotificationPreferencesActivity.class.getName(), open.getComponent().getClassName());

        NotificationPreferencesActivity preferences = Robolectric.buildActivity(NotificationPreferencesActivity.class, open).setup().get();
        waitFor(() -> ((ViewGroup) preferences.findViewById(R.id.wp_notification_preferences_list)).getChildCount() == 1);
        ViewGroup row = (ViewGroup) ((ViewGroup) preferences.findViewById(R.id.wp_notification_preferences_list)).getChildAt(0);
        assertEquals("New test results", ((TextView) row.findViewById(R.id.wp_notification_preference_name)).getText().toString());
        ViewGroup options = row.findViewById(R.id.wp_notification_preference_options);
        CheckBox email = (CheckBox) options.getChildAt(0);
        CheckBox push = (CheckBox) options.getChildAt(1);
        assertTrue(email.isChecked());
        assertFalse(push.isChecked());

        push.setChecked(true);
        preferences.findViewById(R.id.wp_notification_preferences_save_button).performClick();
        waitFor(preferences::isFinishing);
        int save = requests.indexOf("POST /MyChart_2014/setPatientPreferences");
        assertTrue(requests.toString(), save >= 0);
        assertTrue(bodies.get(save), bodies.get(save).contains("<Option>Email</Option>")
                && bodies.get(save).contains("<Option>Push</Option>"));
        assertEquals(Activity.RESULT_OK, shadowOf(preferences).getResultCode());
    }
}
