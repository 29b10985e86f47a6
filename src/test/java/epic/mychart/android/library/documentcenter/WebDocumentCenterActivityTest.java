package epic.mychart.android.library.documentcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.api.documentcenter.WPAPIDocumentCenter;

import org.robolectric.shadows.ShadowDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 84: the host's document center intent opens the portal's "documentcenter" page, and a
 * document link of the page fetches the document (Document/getDocument) and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDocumentCenterActivityTest extends PortalTestBase {

    /**
     * Grants the "MYDOCUMENTS" security point and puts the numeric value of MO_DOCUMENT_CENTER
     * inside the 2019 features element, then opens the "documentcenter" page.
     */
    private WebDocumentCenterActivity open() throws InterruptedException {
        return opens(new String[]{"MYDOCUMENTS"}, "<Available2019Features>" + AuthenticateResponse.PatientFeature.MO_DOCUMENT_CENTER.getValue()
                + "</Available2019Features>", WPAPIDocumentCenter::makeDocumentCenterIntent, WebDocumentCenterActivity.class, "documentcenter");
    }

    @Test
    public void opensTheDocumentCenterPage() throws Exception {
        // This test has no assertions of its own, so it passes as long as open() completes without
        // throwing.
        open();
    }

    @Test
    public void aDocumentLinkFetchesTheDocumentAndOpensIt() throws Exception {
        // The reply is registered before the screen opens, and its DcsId "DCS-7" matches the dcsid
        // carried by the link used below.
        server.reply("/Document/getDocument", "{\"Document\":{\"FileExtension\":\"pdf\",\"Label\":\"Visit note\","
                + "\"Data\":[37,80,68,70],\"DcsId\":\"DCS-7\"}}");
        WebDocumentCenterActivity activity = open();

        // A true result means the activity accepted the link as its own rather than leaving it to
        // the web view.
        assertTrue(activity.handleCustomUrl(Uri.parse("epicmychart://documentcenter?dcsid=DCS-7&docExt=pdf")));
        // A one-element array is used because the lambda cannot assign a local variable. The
        // intent is stored inside the poll because getNextStartedActivity removes the intent it
        // returns from the queue.
        Intent[] opened = new Intent[1];
        PortalStandIn.waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);

        String body = server.bodyOf("/Document/getDocument");
        // Passing the body as the assertion message prints what was actually sent if the DcsId is
        // missing.
        assertTrue(body, body.contains("\"DcsId\":\"DCS-7\""));
        assertNotNull(opened[0]);
        // The link's docExt=pdf and the reply's FileExtension "pdf" should lead to the PDF viewer.
        assertEquals(PdfViewerActivity.class.getName(), opened[0].getComponent().getClassName());
    }

    @Test
    public void aDocumentTheServerLacksShowsTheFailure() throws Exception {
        // Every call to this path is answered with HTTP 404.
        server.fail("/Document/getDocument", 404);
        WebDocumentCenterActivity activity = open();

        assertTrue(activity.handleCustomUrl(Uri.parse("epicmychart://documentcenter?dcsid=DCS-404")));
        // The dialog appears only after the failed reply comes back, so the test polls for the
        // dialog rather than for the request.
        PortalStandIn.waitFor(() -> failureShown());
        assertNotNull(server.bodyOf("/Document/getDocument"));
        // No viewer was launched for the missing document.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(failureShown());
    }

    /**
     * Looks in the most recent dialog for the standard message view and matches its text by
     * prefix. It returns false, rather than throwing, when no dialog has been shown or the dialog
     * has no such view.
     */
    private static boolean failureShown() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message != null && message.getText().toString().startsWith("The document could not be loaded");
    }
}
