/*
 * Checks which request gives the URL of a logged-in web page. The first page for a patient is
 * opened from a login token; a later page for the same patient uses the direct-URL reply; a page
 * for another account uses a login token again. open() attaches the web view fragment for an
 * account, waits until the web view reports a loaded URL, then removes the fragment. The test
 * relies on the web session outliving that removal. The base class's server supplies the login,
 * the canned replies and the request log.
 */
package com.brivitra.patientengagement.core.mychartweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/**
 * After a first web page from a login token, the next page for the web session's patient comes
 * from mobile_2018/GetMyChartUrl; a page for a proxy patient takes a login token again.
 */
@RunWith(RobolectricTestRunner.class)
public class NextWebPageTest extends PortalTestBase {

    /**
     * One host activity is built per test instance and reused by every open() call.
     */
    private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    /** Opens the page in a web view, waits for its load and closes it again; returns the URL loaded. */
    private String open(int patientIndex) throws InterruptedException {
        // The patientIndex picks the account from SessionStore; the test opens index 0 twice and
        // index 1 once.
        PatientContext patient = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(),
                SessionStore.getAccount(patientIndex));
        // The user-level context, the patient context, the mode and an empty parameter list are
        // what the page request is built from.
        MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstance(new MyChartWebArgs(
                ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser()), patient, "patienteducation", new ArrayList<>()));
        // commitNow creates the fragment's view at once, so requireView works on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        WebView webView = (WebView) fragment.requireView();
        // Loading happens in the background, so the test polls the shadow web view until it
        // reports a loaded URL.
        PortalStandIn.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // Leaving the page keeps the web session for its patient.
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void theNextPageOfTheSessionsPatientComesFromADirectUrl() throws Exception {
        server.login(new String[0], "<Available2018Features>16777216</Available2018Features>");
        SessionStore.setPatientAccesses(Collections.singletonList(XmlUtils.parse(
                "<PatientAccess><AccountId>P2</AccountId><Name>Kid Doe</Name></PatientAccess>", "PatientAccess", PatientAccess.class)));
        server.registerPatients();
        server.reply("/GetMyChartLoginToken", "{\"RedirectURL\":\"" + server.url("MyChart/token") + "\",\"AllowedHosts\":[\"127.0.0.1\"]}");
        server.reply("/GetMyChartUrl", "{\"RedirectURL\":\"" + server.url("MyChart/direct") + "\",\"AllowedHosts\":[\"127.0.0.1\"]}");

        assertEquals(server.url("MyChart/token"), open(0));
        // The second open for the same account must take the direct URL, which works only because
        // the first open's web session was kept.
        assertEquals(server.url("MyChart/direct"), open(0));
        String body = server.bodyOf("/GetMyChartUrl");
        // The mode given to the fragment's arguments is passed through in the direct-URL request
        // body.
        assertTrue(body, body.contains("\"Mode\":\"patienteducation\""));

        assertEquals(server.url("MyChart/token"), open(1));
        // The request log stores method and path, which shows that the page for account 1 asked
        // for a new login token.
        assertTrue(server.requests.contains("POST /MyChart/MobileServices_2015/1/GetMyChartLoginToken"));
    }
}
