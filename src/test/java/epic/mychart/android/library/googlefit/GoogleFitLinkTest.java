/*
 * Tests that linking asks the server for a link id, that unlinking sends that id back, and that a
 * refused link reports an error. Each test registers canned replies on the server from
 * PortalTestBase, then calls GoogleFitRequests with one shared callback. It then polls until the
 * callback sets answered. The three fields are the only state, and reset must clear them before
 * every request so an earlier answer cannot end the next wait.
 */
package epic.mychart.android.library.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.customobjects.ServiceResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 76: linking Google Fit asks the portal for a link id (Flowsheets/ExternalAccount/Link), and
 * unlinking sends that id back (Flowsheets/ExternalAccount/Unlink); a refused link is an error.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitLinkTest extends PortalTestBase {

    /**
     * Written only by the callback below and cleared by reset.
     */
    private String linkId;
    private boolean answered;
    private boolean failed;

    @Before
    public void setUp() throws Exception {
        // Logs in with this feature list before any request is made.
        server.login(new String[]{"PTENTDFLSH"}, "");
    }

    private final GoogleFitRequests.LinkCallback callback = new GoogleFitRequests.LinkCallback() {
        @Override
        public void onLinkId(String id) {
            linkId = id;
            answered = true;
        }

        @Override
        public void onError(ServiceResponse e) {
            failed = true;
            answered = true;
        }
    };

    /**
     * If answered were left true from the link call, the wait after unlink would return at once,
     * before the unlink had finished.
     */
    private void reset() {
        linkId = null;
        answered = false;
        failed = false;
    }

    @Test
    public void linkGivesAnIdThatUnlinkSendsBack() throws Exception {
        server.reply("/Flowsheets/ExternalAccount/Link", "<LinkExternalAccountResponse><Status>Success</Status><LinkID>L-17</LinkID></LinkExternalAccountResponse>");
        server.reply("/Flowsheets/ExternalAccount/Unlink", "<UnlinkExternalAccountResponse><Status>Success</Status></UnlinkExternalAccountResponse>");

        reset();
        GoogleFitRequests.fetchLinkId(callback);
        PortalStandIn.waitFor(() -> answered);
        assertEquals("L-17", linkId);

        reset();
        GoogleFitRequests.unlinkAccount("L-17", callback);
        PortalStandIn.waitFor(() -> answered);
        // Only onLinkId sets answered without setting failed, so the unlink reports success
        // through onLinkId.
        assertTrue(answered && !failed);
        // linkId is still null after answered became true, so the unlink success passed a null id.
        assertNull(linkId);
        String body = server.bodyOf("/Flowsheets/ExternalAccount/Unlink");
        // The body is passed as the failure message, so a missing id shows what was actually sent.
        assertTrue(body, body.contains("L-17"));
    }

    @Test
    public void aRefusedLinkIsAnError() throws Exception {
        // The reply has Status Failed and no LinkID element.
        server.reply("/Flowsheets/ExternalAccount/Link", "<LinkExternalAccountResponse><Status>Failed</Status></LinkExternalAccountResponse>");

        reset();
        GoogleFitRequests.fetchLinkId(callback);
        PortalStandIn.waitFor(() -> answered);

        // The refusal reaches onError, not onLinkId with an empty id.
        assertTrue(failed);
    }
}
