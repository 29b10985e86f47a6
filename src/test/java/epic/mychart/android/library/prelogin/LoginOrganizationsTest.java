/*
 * Tests how the login screen's organization list is built. A LoginTestServer serves a servers XML,
 * and the custom-server preference is pointed at it. LoginOrganizations.getWebServers then fetches
 * and parses that XML through a callback, which loadWebServers turns into a blocking call by
 * pumping the main looper, and find picks the parsed organizations out by OrgId. A separate test
 * checks how LoginPreferences keeps saved organization IDs in one caret-joined preference string.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The organization list of the login screen: it is read from the custom server XML that the
 * preferences name, through the library's own request, and the chosen organizations are saved.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginOrganizationsTest {

    private LoginTestServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        // The static preference keys are set from the library's resource strings before any value
        // is written under them, because the tests below read and write through
        // sPrefKeyCustomServer.
        MyChartManager.sPrefKeyCustomServer = app.getString(R.string.wp_key_preferences_custom_server);
        MyChartManager.sPrefKeyPhoneBook = app.getString(R.string.wp_key_preferences_custom_phone_book);
        // Each test gets its own server on a free port, so every URL inside the served XML is
        // built with server.url rather than written out.
        server = new LoginTestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Linear search by exact, case-sensitive OrgId, returning null when nothing matches; calling
     * equals on orgId keeps an item without an OrgId from throwing.
     */
    private static WebServer find(PagedResult<WebServer> result, String orgId) {
        for (WebServer webServer : result.getItems()) {
            if (orgId.equals(webServer.getOrgId())) {
                return webServer;
            }
        }
        return null;
    }

    @Test
    public void loadsTheOrganizationsFromTheCustomServerXml() throws Exception {
        server.reply("/servers.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<Servers>"
                + "<WebServer><OrgId>ORGA</OrgId><Name>North Clinic</Name>"
                + "<Url>" + server.url("MyChart/") + "</Url><MyChartBrandName>North MyChart</MyChartBrandName>"
                + "<AppColor>#336699</AppColor><SecondaryLoginDisabled>true</SecondaryLoginDisabled>"
                + "<AllowedHosts><string>north.example</string></AllowedHosts></WebServer>"
                + "<WebServer><OrgId>ORGB</OrgId><Name>South Clinic</Name><Url>" + server.url("South/") + "</Url></WebServer>"
                + "</Servers>");
        // The preference holds the full URL of /servers.xml on this test's server, and the request
        // log checked below confirms that the load fetched exactly that path.
        PreferenceStore.putString(MyChartManager.sPrefKeyCustomServer, server.url("servers.xml"));
        assertTrue(LoginPreferences.hasCustomServerXml());

        PagedResult<WebServer> loaded = loadWebServers();

        assertTrue(server.requests.contains("GET /servers.xml"));
        WebServer north = find(loaded, "ORGA");
        assertNotNull(north);
        assertEquals("North Clinic", north.getDisplayName());
        assertEquals("North MyChart", north.getMyChartBrandName());
        assertEquals(server.url("MyChart/"), north.getServerUrl());
        // AppColor is compared as the int that Color.parseColor gives for the same hex text, so
        // the parsed field must be a color int, not the string.
        assertEquals(Color.parseColor("#336699"), north.getAppColor());
        assertTrue(north.isSecondaryLoginDisabled());
        assertTrue(north.getAllowedHostUrls().contains("north.example"));
        // Without its own brand name an organization is known by its name.
        assertEquals("South Clinic", find(loaded, "ORGB").getMyChartBrandName());
    }

    private PagedResult<WebServer> loadWebServers() throws InterruptedException {
        // Two references because the callback answers on one of two branches, and whichever is set
        // first ends the wait.
        final AtomicReference<PagedResult<WebServer>> loaded = new AtomicReference<>();
        final AtomicReference<ServiceResponse> failed = new AtomicReference<>();
        LoginOrganizations.getWebServers(app, new LoginOrganizations.WebServerCallback() {
            @Override
            public void onSuccess(PagedResult<WebServer> webServerPagedResult) {
                loaded.set(webServerPagedResult);
            }

            @Override
            public void onError(ServiceResponse response) {
                failed.set(response);
            }
        });
        // waitFor gives up after 10 s without failing. An error reply is therefore caught by
        // assertNull on failed, while a timeout hands null back to the caller.
        LoginTestServer.waitFor(() -> loaded.get() != null || failed.get() != null);
        assertNull(failed.get());
        return loaded.get();
    }

    @Test
    public void theAppsOwnOrganizationInThePhoneBookIsListedOnceAndFirst() throws Exception {
        String own = app.getString(R.string.Branding_OrganizationID);
        // The app's own organization comes second in the XML. The result must still hold exactly
        // two items, with it at index 0 and with the URL given here.
        server.reply("/servers.xml", "<Servers><WebServer><OrgId>ORGB</OrgId><Url>" + server.url("South/") + "</Url></WebServer>"
                + "<WebServer><OrgId>" + own + "</OrgId><Url>" + server.url("MyChart/") + "</Url></WebServer></Servers>");
        PreferenceStore.putString(MyChartManager.sPrefKeyCustomServer, server.url("servers.xml"));

        PagedResult<WebServer> loaded = loadWebServers();
        assertEquals(2, loaded.getItems().size());
        assertEquals(own, loaded.getItems().get(0).getOrgId());
        assertEquals(server.url("MyChart/"), loaded.getItems().get(0).getServerUrl());
    }

    @Test
    public void savesEachOrganizationOnce() {
        // Starts from an empty list, and each ID is stored followed by '^'. 'orga' matches 'ORGA'
        // whatever the case and is not added, so the three calls leave 'ORGA^ORGB^'.
        PreferenceStore.putString("Preference_Webservers", "");
        LoginPreferences.addWebServerUrl("ORGA");
        LoginPreferences.addWebServerUrl("ORGB");
        LoginPreferences.addWebServerUrl("orga");
        assertEquals("ORGA^ORGB^", PreferenceStore.getString("Preference_Webservers", ""));
    }
}
