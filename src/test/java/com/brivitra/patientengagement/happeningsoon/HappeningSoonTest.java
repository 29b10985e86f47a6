/*
 * Exercises the inpatient schedule model and the four detail fragments against a TestSession that
 * replays canned JSON for each EncounterSchedule endpoint. Each test builds events from JSON and
 * then either starts a load or shows a fragment in the session's host. It waits for the recorded
 * request, then polls until the list or text fills before checking it. RecyclerView checks go
 * through laidOut and text, which give the list a fixed size so view holders exist at the
 * positions read. Event times come from at, so the day groups stay relative to the day the test
 * runs.
 */
package com.brivitra.patientengagement.happeningsoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.happeningsoon.detail.AppointmentDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.detail.EventDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.detail.MedAdminDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.detail.TaskDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.details.HappeningSoonListModel;
import com.brivitra.patientengagement.happeningsoon.holder.InstructionsWebView;
import com.brivitra.patientengagement.happeningsoon.model.HappeningSoonEvent;
import com.brivitra.patientengagement.happeningsoon.model2.HappeningSoonGroup;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The hospital schedule: what is happening from yesterday through tomorrow, and the details of an
 * appointment or a user event.
 */
@RunWith(RobolectricTestRunner.class)
public class HappeningSoonTest {

    /**
     * Builds an epoch-millisecond time relative to now in the default time zone: today shifted by
     * dayOffset days, set to the given hour, with minutes zeroed. For example, at(-1, 10) is
     * yesterday at 10:00 and at(1, 2) is tomorrow at 02:00. Seconds and milliseconds keep the
     * current clock's values, so two calls differ from whole hours only by the time between them.
     */
    private static long at(int dayOffset, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Parses an event through the app's shared Gson, so the JSON must use the server's capitalised
     * keys such as StartInstant and EventId.
     */
    private static HappeningSoonEvent event(String json) {
        return GsonUtil.getGson().fromJson(json, HappeningSoonEvent.class);
    }

    /**
     * Attaches the fragment to the shared host activity and returns the fragment shown, so its
     * view can be searched after creation.
     */
    private static Fragment show(Fragment fragment) {
        return TestSession.host().show(fragment);
    }

    @Test
    public void scheduleIsGroupedFromYesterdayThroughTomorrow() throws Exception {
        try (TestSession session = new TestSession()) {
            // Three events: yesterday at 10, tomorrow at 9 and five days ahead at 9. Only the
            // first two should land in groups.
            session.respond("/EncounterSchedule/GetInpatientSchedule", "{\"Schedule\":{\"Events\":["
                    + "{\"DisplayName\":\"Chest X-ray\",\"Precision\":\"1\",\"EventId\":\"1\",\"Type\":\"5\",\"StartInstant\":" + at(-1, 10) + "},"
                    + "{\"DisplayName\":\"Physical therapy\",\"Precision\":\"1\",\"EventId\":\"2\",\"Type\":\"1\",\"StartInstant\":" + at(1, 9) + "},"
                    + "{\"DisplayName\":\"Follow-up\",\"Precision\":\"1\",\"EventId\":\"3\",\"Type\":\"5\",\"StartInstant\":" + at(5, 9) + "}]}}");
            Context context = RuntimeEnvironment.getApplication();
            HappeningSoonListModel model = new HappeningSoonListModel(session.encounterContext());
            AtomicBoolean loaded = new AtomicBoolean();
            // The first callback sets loaded when the load completes. The test then polls it
            // because the reply arrives asynchronously.
            model.confirmAction(() -> loaded.set(true), () -> { }, context);
            TestSession.await(loaded::get);

            String body = session.requests.get(0).body;
            assertEquals("/Interconnect-Test_2018/0/EncounterSchedule/GetInpatientSchedule", session.requests.get(0).path);
            // The request must carry a date window and the encounter's CSN from the session.
            assertTrue(body, body.contains("\"Start\"") && body.contains("\"End\"") && body.contains("\"NowEncounterCSN\":\"CSN1\""));

            ArrayList<HappeningSoonGroup> groups = model.getItems();
            // The test expects two groups, not three: no event falls today, so there is no today
            // group, and the event five days out lies outside the window.
            assertEquals(2, groups.size());
            assertEquals(context.getString(R.string.wp_happening_soon_section_name_yesterday), groups.get(0).getTitle());
            assertEquals(context.getString(R.string.wp_happening_soon_section_name_tomorrow), groups.get(1).getTitle());
            assertEquals("Physical therapy", ((HappeningSoonEvent) groups.get(1).getItems().get(0)).getDisplayName());
        }
    }

    @Test
    public void anEventWithoutAStartDoesNotHideTheOthers() throws Exception {
        try (TestSession session = new TestSession()) {
            // The first event has no StartInstant. It is expected to be dropped while the dated
            // event still forms the one group.
            session.respond("/EncounterSchedule/GetInpatientSchedule", "{\"Schedule\":{\"Events\":["
                    + "{\"DisplayName\":\"Unscheduled\",\"Precision\":\"1\",\"EventId\":\"0\",\"Type\":\"1\"},"
                    + "{\"DisplayName\":\"Physical therapy\",\"Precision\":\"1\",\"EventId\":\"2\",\"Type\":\"1\",\"StartInstant\":" + at(1, 9) + "}]}}");
            HappeningSoonListModel model = new HappeningSoonListModel(session.encounterContext());
            AtomicBoolean loaded = new AtomicBoolean();
            model.confirmAction(() -> loaded.set(true), () -> { }, RuntimeEnvironment.getApplication());
            TestSession.await(loaded::get);
            assertEquals(1, model.getItems().size());
            assertEquals("Physical therapy", ((HappeningSoonEvent) model.getItems().get(0).getItems().get(0)).getDisplayName());
        }
    }

    @Test
    public void anOvernightEventShowsItsHours() {
        HappeningSoonEvent overnight = event("{\"DisplayName\":\"Sleep study\",\"Precision\":\"4\",\"EventId\":\"S1\",\"Type\":\"5\","
                + "\"StartInstant\":" + at(0, 22) + ",\"EndInstant\":" + at(1, 2) + "}");
        // The span runs from 22:00 today to 02:00 tomorrow, across midnight. Subtracting the clock
        // hours alone would give 2 − 22 = −20, but the expected text is the 4 hours between the
        // two instants.
        assertEquals("4 hours", overnight.getDetail(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void appointmentDetailsShowProceduresAndInstructions() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/EncounterSchedule/GetInpatientAppointmentEventDetails", "{\"EventDetails\":{"
                    + "\"Procedures\":[{\"Name\":\"MRI brain\",\"ProcedureID\":\"77\"}],\"InstructionsPlainText\":\"Do not eat before the scan.\"}}");
            // Showing the fragment triggers the details request for event E5, which the body must
            // carry under the key EventID.
            Fragment fragment = show(AppointmentDetailsFragment.newInstance(session.encounterContext(),
                    event("{\"DisplayName\":\"MRI\",\"Precision\":\"1\",\"EventId\":\"E5\",\"Type\":\"5\",\"StartInstant\":" + at(0, 15) + "}")));
            session.awaitRequests(1);
            assertEquals("/Interconnect-Test_2018/0/EncounterSchedule/GetInpatientAppointmentEventDetails", session.requests.get(0).path);
            assertTrue(session.requests.get(0).body.contains("\"EventID\":\"E5\""));

            RecyclerView list = fragment.requireView().findViewById(R.id.wp_appointment_details_recyclerview);
            // Five rows are expected before layout. The procedure and the plain-text instructions
            // are read at positions 2 and 4.
            TestSession.await(() -> list.getAdapter().getItemCount() == 5);
            // A RecyclerView creates child views only once it has a size. Without measure and
            // layout, findViewHolderForAdapterPosition returns null.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            assertEquals("MRI brain", ((TextView) list.findViewHolderForAdapterPosition(2).itemView
                    .findViewById(R.id.event_details_appointment_procedure_name)).getText().toString());
            assertEquals("Do not eat before the scan.", ((TextView) list.findViewHolderForAdapterPosition(4).itemView
                    .findViewById(R.id.wp_event_details_plain_text_instructions)).getText().toString());
        }
    }

    @Test
    public void userEventDetailsShowTheInstructions() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/EncounterSchedule/GetInpatientUserEventDetails",
                    "{\"EventDetails\":{\"Comments\":\"\",\"InstructionsPlainText\":\"Family visit at noon.\"}}");
            Fragment fragment = show(EventDetailsFragment.newInstance(session.encounterContext(),
                    event("{\"DisplayName\":\"Visit\",\"Precision\":\"1\",\"EventId\":\"U1\",\"Type\":\"1\",\"StartInstant\":" + at(0, 12) + "}")));
            session.awaitRequests(1);
            assertEquals("/Interconnect-Test_2018/0/EncounterSchedule/GetInpatientUserEventDetails", session.requests.get(0).path);
            TextView body = fragment.requireView().findViewById(R.id.event_details_user_event_body_text);
            // The body text is set only after the reply arrives, so the test polls it rather than
            // reading it once.
            TestSession.await(() -> "Family visit at noon.".contentEquals(body.getText()));
        }
    }

    @Test
    public void nursingTaskDetailsShowFrequencyNotesAndStatus() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/EncounterSchedule/GetInpatientTaskEventDetails", "{\"EventDetails\":{\"Frequency\":\"Every 4 hours\","
                    + "\"Comments\":\"Check blood pressure.\",\"IsComplete\":true,\"Status\":\"1\",\"CompletedInstant\":" + at(0, 8) + "}}");
            Fragment fragment = show(TaskDetailsFragment.newInstance(session.encounterContext(),
                    event("{\"DisplayName\":\"Vital signs\",\"Precision\":\"1\",\"EventId\":\"N7\",\"Type\":\"3\",\"StartInstant\":" + at(0, 8) + "}")));
            session.awaitRequests(1);
            assertEquals("/Interconnect-Test_2018/0/EncounterSchedule/GetInpatientTaskEventDetails", session.requests.get(0).path);

            RecyclerView list = fragment.requireView().findViewById(R.id.timeline_event_details_recyclerview);
            // The row count is only bounded below, not pinned. The loop below therefore searches
            // every position for the frequency and notes rows instead of using fixed indexes.
            TestSession.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);
            Context context = fragment.requireContext();
            boolean frequency = false;
            boolean notes = false;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                // Each row type holds only some of these views. findViewById returns null in the
                // other rows, and the null checks skip those.
                TextView frequencyText = holder.itemView.findViewById(R.id.event_details_task_frequency);
                TextView notesText = holder.itemView.findViewById(R.id.event_details_task_label);
                // The server sends "Every 4 hours". The expected text is the frequency template
                // filled with the lower-cased "every 4 hours".
                frequency |= frequencyText != null && frequencyText.getText().toString().equals(context.getString(R.string.wp_happening_soon_task_details_frequency, "every 4 hours"));
                notes |= notesText != null && notesText.getText().toString().contains("Check blood pressure.");
            }
            assertTrue(frequency);
            assertTrue(notes);
        }
    }

    /**
     * Waits until the adapter exists and holds exactly count rows, polling while the count
     * differs. It then gives the list a 1000 by 3000 pixel layout so holders exist for every
     * position the callers read. The exact count is what lets callers rely on fixed row positions.
     */
    private static RecyclerView laidOut(Fragment fragment, int listId, int count) throws Exception {
        RecyclerView list = fragment.requireView().findViewById(listId);
        TestSession.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /**
     * Reads the text of the view with the given id in the row at position. It fails with an
     * exception if that row has no holder or lacks the view.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void htmlInstructionsAreShownAsAWholePage() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/EncounterSchedule/GetInpatientAppointmentEventDetails",
                    "{\"EventDetails\":{\"InstructionsHTML\":\"<p>Rest after the scan.</p>\"}}");
            Fragment fragment = show(AppointmentDetailsFragment.newInstance(session.encounterContext(),
                    event("{\"DisplayName\":\"MRI\",\"Precision\":\"1\",\"EventId\":\"E6\",\"Type\":\"5\",\"StartInstant\":" + at(0, 15) + "}")));
            session.awaitRequests(1);
            // HTML instructions give three rows, and the last row holds the container for the web
            // view.
            RecyclerView list = laidOut(fragment, R.id.wp_appointment_details_recyclerview, 3);
            ViewGroup container = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.wp_event_details_html_instructions_container);
            // The container's first child is the InstructionsWebView, and its first child is the
            // platform WebView that received the page.
            WebView webView = (WebView) ((InstructionsWebView) container.getChildAt(0)).getChildAt(0);
            // Robolectric's shadow records the last loadData call, so the page can be read without
            // rendering it.
            String page = shadowOf(webView).getLastLoadData().data;
            // The HTML fragment must be wrapped in a full document, with the fragment as the last
            // content before the closing body tag.
            assertTrue(page, page.startsWith("<!DOCTYPE html>") && page.contains("<p>Rest after the scan.</p></body>"));
        }
    }

    @Test
    public void medicationAdministrationShowsTheMedicinesAndTheirLinks() throws Exception {
        try (TestSession session = new TestSession()) {
            // One medication plus one linked group of type "2" with two members. The test expects
            // five rows and reads the OR header for that group.
            session.respond("/EncounterSchedule/GetInpatientMedAdminEventDetails", "{\"EventDetails\":{"
                    + "\"Medications\":[{\"Name\":\"Heparin\",\"AdminStatus\":\"4\"}],"
                    + "\"LinkedMedications\":[{\"OrderLinkType\":\"2\",\"Medications\":[{\"Name\":\"Acetaminophen\"},{\"Name\":\"Ibuprofen\"}]}]}}");
            Fragment fragment = show(MedAdminDetailsFragment.newInstance(session.encounterContext(),
                    event("{\"DisplayName\":\"Pain relief\",\"Precision\":\"1\",\"EventId\":\"M3\",\"Type\":\"2\",\"StartInstant\":" + at(0, 9) + "}")));
            session.awaitRequests(1);
            assertEquals("/Interconnect-Test_2018/0/EncounterSchedule/GetInpatientMedAdminEventDetails", session.requests.get(0).path);
            // Only the event ID M3 is checked in the body, not the key it travels under.
            assertTrue(session.requests.get(0).body.contains("M3"));

            // Rows 1 to 4 are read: Heparin, the OR header, then the two linked medicines in the
            // order sent. Row 0 is not checked.
            RecyclerView list = laidOut(fragment, R.id.timeline_med_admin_details_recyclerview, 5);
            assertEquals("Heparin", text(list, 1, R.id.event_details_med_admin_med_name));
            assertEquals(fragment.getString(R.string.wp_happening_soon_medications_linked_or), text(list, 2, R.id.event_details_med_admin_section_header_text));
            assertEquals("Acetaminophen", text(list, 3, R.id.event_details_med_admin_med_name));
            assertEquals("Ibuprofen", text(list, 4, R.id.event_details_med_admin_med_name));
        }
    }

    @Test
    public void anEmptyLinkedGroupDoesNotTakeTheNextGroupsHeader() throws Exception {
        try (TestSession session = new TestSession()) {
            // The first linked group, type "2", has no members. The second, type "4", has two.
            session.respond("/EncounterSchedule/GetInpatientMedAdminEventDetails", "{\"EventDetails\":{\"LinkedMedications\":["
                    + "{\"OrderLinkType\":\"2\",\"Medications\":[]},"
                    + "{\"OrderLinkType\":\"4\",\"Medications\":[{\"Name\":\"Acetaminophen\"},{\"Name\":\"Codeine\"}]}]}}");
            Fragment fragment = show(MedAdminDetailsFragment.newInstance(session.encounterContext(),
                    event("{\"DisplayName\":\"Pain relief\",\"Precision\":\"1\",\"EventId\":\"M5\",\"Type\":\"2\",\"StartInstant\":" + at(0, 9) + "}")));
            session.awaitRequests(1);
            RecyclerView list = laidOut(fragment, R.id.timeline_med_admin_details_recyclerview, 4);
            // There are four rows in all, and row 1 must be the AND header of the second group.
            // The empty group adds no rows, so its OR header must not appear in that slot.
            assertEquals(fragment.getString(R.string.wp_happening_soon_medications_linked_and), text(list, 1, R.id.event_details_med_admin_section_header_text));
        }
    }

    @Test
    public void aMedicationWithoutLinkedOrdersIsShown() throws Exception {
        try (TestSession session = new TestSession()) {
            session.respond("/EncounterSchedule/GetInpatientMedAdminEventDetails",
                    "{\"EventDetails\":{\"Medications\":[{\"Name\":\"Heparin\",\"AdminStatus\":\"1\"}]}}");
            Fragment fragment = show(MedAdminDetailsFragment.newInstance(session.encounterContext(),
                    event("{\"DisplayName\":\"Heparin\",\"Precision\":\"1\",\"EventId\":\"M4\",\"Type\":\"2\",\"StartInstant\":" + at(0, 9) + "}")));
            session.awaitRequests(1);
            // A medication on its own yields two rows, with the name in row 1.
            RecyclerView list = laidOut(fragment, R.id.timeline_med_admin_details_recyclerview, 2);
            assertEquals("Heparin", text(list, 1, R.id.event_details_med_admin_med_name));
        }
    }
}
