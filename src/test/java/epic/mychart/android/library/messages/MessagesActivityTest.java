/*
 * Each test registers canned replies on the server from PortalTestBase, starts MessagesActivity or
 * ComposeActivity from a WPAPIMessages intent, and polls until the screen shows the result. It
 * then checks the request paths and bodies the server recorded. A proxy's requests carry the
 * selected patient's index in the path. Sending closes the compose screen. Deleting from the list
 * shows a confirmation dialog, and the delete request goes out only after its positive button is
 * pressed.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.messages.WPAPIMessages;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.prelogin.LoginThroughLibrary;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 65 to 68: the Inbox list is read from messages/inbox, a message is opened from
 * messages/message, a new message is sent to messages/send, and the delete action from the list
 * asks first and then calls messages/delete.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest extends PortalTestBase {

    /**
     * The application context, used to build every intent.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // INBOX enables the list. MEDICALADVICE is the message type the compose test expects in
        // the sent body.
        server.login(new String[]{"INBOX", "MEDICALADVICE"}, "");
    }

    @Test
    public void inboxListsTheServersMessages() throws Exception {
        server.reply("/messages/inbox", "<GetMessagesResponse><Messages>"
                + "<Message><ID>m1</ID><Subject>Lab question</Subject><From>Dr. Ames</From><Read>false</Read></Message>"
                + "<Message><ID>m2</ID><Subject>Refill</Subject><From>Clinic</From><Read>true</Read></Message>"
                + "</Messages><LoadMore>false</LoadMore></GetMessagesResponse>");

        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class,
                WPAPIMessages.makeMessageListIntent(context)).setup().get();
        RecyclerView list = activity.findViewById(R.id.wp_Messages);
        // The adapter is checked for null first, since it may not be set yet when polling starts.
        PortalStandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);

        assertNotNull(server.bodyOf("/messages/inbox"));
        assertTrue(list.getAdapter().getItemCount() >= 2);
    }

    @Test
    public void aProxysInboxIsAskedForTheProxy() throws Exception {
        // Logs in with two patient accesses. Index 1 is the second patient, who is then made
        // current.
        LoginThroughLibrary.logIn(server, "", "<PatientAccesses>"
                + "<PatientAccess><AccountId>A1</AccountId><Name>Pat Doe</Name><EnabledFeatures><string>INBOX</string></EnabledFeatures></PatientAccess>"
                + "<PatientAccess><AccountId>P2</AccountId><Name>Kid Doe</Name><EnabledFeatures><string>INBOX</string></EnabledFeatures></PatientAccess>"
                + "</PatientAccesses>");
        WPAPIPatientManager.setCurrentPatient(context, WPAPIPatientManager.getPatients().get(1));
        // The reply is registered under the path prefixed with the patient index, 1.
        server.reply("/1/messages/inbox", "<GetMessagesResponse><Messages>"
                + "<Message><ID>k1</ID><Subject>Kid's shots</Subject><From>Dr. Ames</From></Message>"
                + "</Messages><LoadMore>false</LoadMore></GetMessagesResponse>");

        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class,
                WPAPIMessages.makeMessageListIntent(context)).setup().get();
        RecyclerView list = activity.findViewById(R.id.wp_Messages);
        PortalStandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 1);

        // The failure message lists every request, so a wrong path is visible.
        assertTrue(server.requests.toString(), server.requests.toString().contains("/1/messages/inbox"));
        assertTrue(list.getAdapter().getItemCount() >= 1);
    }

    @Test
    public void aMessageOpensWithItsSubjectAndBody() throws Exception {
        server.reply("/messages/message/", "<Message><ID>m1</ID><Subject>Lab question</Subject><From>Dr. Ames</From>"
                + "<Body>Your results are normal.</Body></Message>");

        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class,
                WPAPIMessages.makeMessageDetailsIntent(context, "m1")).setup().get();
        TextView body = activity.findViewById(R.id.wp_msg_detail_body);
        // The body is filled only after the message reply arrives, so the test waits for text.
        PortalStandIn.waitFor(() -> body.getText().length() > 0);

        // The message id is appended to the messages/message path.
        assertTrue(server.requests.toString(), server.requests.toString().contains("messages/message/m1"));
        assertEquals("Lab question", ((TextView) activity.findViewById(R.id.wp_msg_detail_subject)).getText().toString());
        assertEquals("Your results are normal.", body.getText().toString());
    }

    @Test
    public void aNewMessageIsSentAndTheScreenCloses() throws Exception {
        server.reply("/messages/send", "<SendMessageResponse><Success>true</Success></SendMessageResponse>");

        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class,
                WPAPIMessages.makeComposeMessageIntent(context)).setup().get();
        ((EditText) activity.findViewById(R.id.wp_compose_subject)).setText("Rash");
        ((EditText) activity.findViewById(R.id.wp_compose_body)).setText("It itches.");
        activity.findViewById(R.id.wp_compose_send).performClick();
        // The screen finishing is the sign that the send completed.
        PortalStandIn.waitFor(activity::isFinishing);

        String sent = server.bodyOf("/messages/send");
        assertNotNull(sent);
        // The sent body carries the MedicalAdvice type along with the typed subject and body.
        assertTrue(sent, sent.contains("<MessageType>MedicalAdvice</MessageType>") && sent.contains("<Subject>Rash</Subject>")
                && sent.contains("<Body>It itches.</Body>"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingFromTheListAsksThenCallsTheServer() throws Exception {
        // An empty inbox is enough, because the message to delete is handed to the activity
        // directly.
        server.reply("/messages/inbox", "<GetMessagesResponse><Messages/></GetMessagesResponse>");
        server.reply("/messages/delete/", "<DeleteMessageResponse/>");
        MessagesActivity activity = Robolectric.buildActivity(MessagesActivity.class,
                WPAPIMessages.makeMessageListIntent(context)).setup().get();
        // The root element name is given as Message.
        Message message = XmlUtils.parse("<Message><ID>m9</ID><Subject>Old</Subject></Message>", "Message", Message.class);

        // Passing the INBOX folder with a null third argument makes the activity ask first. No
        // request is sent until the dialog is answered.
        activity.onMessageAction(message, MessageRepository.MessageFolder.INBOX, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Pressing the positive button confirms the delete and starts the request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PortalStandIn.waitFor(() -> server.requests.toString().contains("messages/delete"));

        // The delete path ends with the message id, m9.
        assertTrue(server.requests.toString(), server.requests.toString().contains("messages/delete/m9"));
    }
}
