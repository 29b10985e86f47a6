/*
 * Loads the portal's custom links through FeatureService and opens one as a CustomFeature.
 * Launching a link with an FDI id asks /Extensibility/GetExtensibleLink for the live URL. A
 * successful reply starts TitledWebViewActivity with that URL, and a failed one starts nothing.
 * Both tests log in with APPTREVIEW first.
 */
package epic.mychart.android.library.springboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.customobjects.PagedResult;
import epic.mychart.android.library.customobjects.ServiceResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Appointment links from the portal (job 54) and FDI tiles (job 34): the links are loaded, and
 * opening one asks the portal for its live link and opens that page.
 */
@RunWith(RobolectricTestRunner.class)
public class FdiLinksTest extends PortalTestBase {

    @Before
    public void setUp() throws Exception {
        server.login(new String[]{"APPTREVIEW"}, "");
    }

    @Test
    public void aLinkOpensTheLivePageThePortalGives() throws Exception {
        // Type 4 with an FdiId makes this an FDI tile, and the image URL points at the test server
        // so the image fetch can be answered locally.
        server.reply("/customLinks/Android/", "<GetCustomLinksResponse><Links><Link><Type>4</Type><Name>Directions</Name>"
                + "<ImageUrl>" + server.url("img/d.png") + "</ImageUrl><FdiId>77</FdiId></Link></Links></GetCustomLinksResponse>");
        String live = server.url("fdi/live");
        server.reply("/Extensibility/GetExtensibleLink", "<GetExtensibleLinkResponse><Link>" + live + "</Link>"
                + "<AllowedHosts>127.0.0.1</AllowedHosts></GetExtensibleLinkResponse>");

        // The reference holds either the loaded page or the string error, so one non-null wait
        // covers both callbacks. The instanceof check then tells them apart.
        final AtomicReference<Object> links = new AtomicReference<>();
        FeatureService.fetchCustomLinks(new FeatureService.CustomLinksCallback() {
            @Override
            public void onLinksLoaded(PagedResult<CustomFeature> result) {
                links.set(result);
            }

            @Override
            public void onError(ServiceResponse response) {
                links.set("error");
            }
        });
        PortalStandIn.waitFor(() -> links.get() != null);
        assertTrue(String.valueOf(links.get()), links.get() instanceof PagedResult);
        // The first request must go to the 2017 services path for Android custom links.
        assertTrue(server.requests.get(0), server.requests.get(0).contains("/MobileServices_2017/") && server.requests.get(0).contains("/customLinks/Android/"));
        @SuppressWarnings("unchecked")
        CustomFeature link = ((PagedResult<CustomFeature>) links.get()).getItems().get(0);
        assertEquals("77", link.getFdiId());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The two null arguments are accepted by launch here, and the activity is the only context
        // it gets to start the page from.
        link.launch(activity, null, null);
        PortalStandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Index 1 is the request right after the links fetch, and its body must name FDI id 77.
        assertTrue(server.requests.toString(), server.requests.get(1).endsWith("/Extensibility/GetExtensibleLink"));
        assertTrue(server.bodies.get(1), server.bodies.get(1).contains("77"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertNotNull(page);
        assertEquals(TitledWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The live link from the reply, not the tile's own data, ends up in the started page's
        // extras.
        assertTrue(String.valueOf(page.getExtras()), String.valueOf(page.getExtras()).contains(live));
    }

    @Test
    public void aFailedLiveLinkOpensNothing() throws Exception {
        server.fail("/Extensibility/GetExtensibleLink", 500);
        // The link is parsed straight from XML, so the only request this test makes is the failing
        // live link request.
        CustomFeature link = epic.mychart.android.library.utilities.XmlUtils.parse("<Link><Type>4</Type><Name>Directions</Name>"
                + "<ImageUrl>x</ImageUrl><FdiId>77</FdiId></Link>", "Link", CustomFeature.class);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        link.launch(activity, null, null);
        // After the first request, the test waits another 500 milliseconds so that a late start
        // from the failed reply would have time to show up.
        PortalStandIn.waitFor(() -> !server.requests.isEmpty());
        final long until = System.currentTimeMillis() + 500;
        PortalStandIn.waitFor(() -> System.currentTimeMillis() > until);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
