package epic.mychart.android.library.documentcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.documentcenter.WPAPIDocumentCenter;

import org.robolectric.shadows.ShadowDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 84: the host's document center intent opens the portal's "documentcenter" page, and a
 * document link of the page fetches the document (Document/getDocument) and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDocumentCenterActivityTest {

    private PortalStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new PortalStandIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensTheDocumentCenterPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String page = server.servePages(new String[]{"MYDOCUMENTS"}, "<Available2019Features>" + AuthenticateResponse.PatientFeature.MO_DOCUMENT_CENTER.getValue() + "</Available2019Features>");
        Intent intent = WPAPIDocumentCenter.makeDocumentCenterIntent(context);
        assertNotNull(intent);

        WebDocumentCenterActivity activity = Robolectric.buildActivity(WebDocumentCenterActivity.class, intent).setup().get();

        assertEquals(page, PortalStandIn.waitForPage(activity));
        String body = server.bodyOf("/GetMyChartLoginToken");
        assertTrue(body, body.contains("<Mode>documentcenter</Mode>"));
    }

    @Test
    public void aDocumentLinkFetchesTheDocumentAndOpensIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.servePages(new String[]{"MYDOCUMENTS"},
                "<Available2019Features>" + AuthenticateResponse.PatientFeature.MO_DOCUMENT_CENTER.getValue() + "</Available2019Features>");
        server.reply("/Document/getDocument", "{\"Document\":{\"FileExtension\":\"pdf\",\"Label\":\"Visit note\","
                + "\"Data\":[37,80,68,70],\"DcsId\":\"DCS-7\"}}");
        WebDocumentCenterActivity activity = Robolectric.buildActivity(WebDocumentCenterActivity.class,
                WPAPIDocumentCenter.makeDocumentCenterIntent(context)).setup().get();
        PortalStandIn.waitForPage(activity);

        assertTrue(activity.handleCustomUrl(Uri.parse("epicmychart://documentcenter?dcsid=DCS-7&docExt=pdf")));
        Intent[] opened = new Intent[1];
        PortalStandIn.waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);

        String body = server.bodyOf("/Document/getDocument");
        assertTrue(body, body.contains("\"DcsId\":\"DCS-7\""));
        assertNotNull(opened[0]);
        assertEquals(PdfViewerActivity.class.getName(), opened[0].getComponent().getClassName());
    }

    @Test
    public void aDocumentTheServerLacksShowsTheFailure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.servePages(new String[]{"MYDOCUMENTS"},
                "<Available2019Features>" + AuthenticateResponse.PatientFeature.MO_DOCUMENT_CENTER.getValue() + "</Available2019Features>");
        server.fail("/Document/getDocument", 404);
        WebDocumentCenterActivity activity = Robolectric.buildActivity(WebDocumentCenterActivity.class,
                WPAPIDocumentCenter.makeDocumentCenterIntent(context)).setup().get();
        PortalStandIn.waitForPage(activity);

        assertTrue(activity.handleCustomUrl(Uri.parse("epicmychart://documentcenter?dcsid=DCS-404")));
        PortalStandIn.waitFor(() -> failureShown());
        assertNotNull(server.bodyOf("/Document/getDocument"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(failureShown());
    }

    private static boolean failureShown() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message != null && message.getText().toString().startsWith("The document could not be loaded");
    }
}
