/*
 * Exercises the outpatient care-team screens end to end under Robolectric. openProviderDetail
 * stubs both provider endpoints, grants the provider widget security and registers the component
 * APIs the list needs. It then shows the list for an encounter, switches to the second tab, lays
 * out the single provider row and taps it to open the detail dialog. Messages and Scheduling
 * answer as the host would, building intents whose action and extras record what was asked for.
 * That lets each test check the activity started by a dialog button.
 */
package com.brivitra.patientengagement.careteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderListFragment;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The outpatient care team: the switcher's all-records tab lists the patient's providers, and a
 * provider's detail dialog starts a message to them or schedules with them through the host.
 */
@RunWith(RobolectricTestRunner.class)
public class OutpatientCareTeamTest {

    /** The host's messaging screens. */
    public static class Messages implements IMessageComponentAPI {
        @Override
        public Intent getMessageActivityIntent(@Nullable PatientContext patientContext, Context context, IMessageProvider provider) {
            // The provider's id goes into the "to" extra, so the test can see which provider the
            // compose intent was for.
            return new Intent("compose").putExtra("to", provider.getId());
        }

        @Override
        public Intent getMessageActivityIntent(@Nullable PatientContext patientContext, Context context, String departmentId, String departmentName, String pcpId, String pcpName, String noteId, boolean isReply, boolean isAmendMessage, boolean isPrefilledTextReply, boolean isPensieve, String messageTemplateType, boolean supportFollowupMessages, String messageId, String mrn) {
            // This overload builds the same kind of intent, with pcpId as the recipient.
            return new Intent("compose").putExtra("to", pcpId);
        }

        @Override
        public ComponentAccessResult hasAccessForMessageActivity(@Nullable PatientContext patientContext) {
            // Messaging is never blocked by access here.
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    /** The host's scheduling screens. */
    public static class Scheduling implements IAppointmentComponentAPI {
        @Override
        public Intent getFutureAppointmentActivityIntent(@Nullable PatientContext patientContext, Context context, String udn, String departmentId) {
            return null;
        }

        @Override
        public ComponentAccessResult hasAccessForFutureAppointmentActivity(@Nullable PatientContext patientContext) {
            // Only care-team and web scheduling are allowed; future appointments and eCheckin
            // report MISSING_SECURITY and return no intent.
            return ComponentAccessResult.MISSING_SECURITY;
        }

        @Override
        public Intent getCareTeamSchedulingIntent(Context context, IAppointmentProvider appointmentProvider) {
            // Both the provider id and its direct-schedule flag go into the intent, so the test
            // can check that the dialog passed the right provider and flag.
            return new Intent("schedule").putExtra("with", appointmentProvider.getId()).putExtra("direct", appointmentProvider.canDirectSchedule());
        }

        @Override
        public ComponentAccessResult hasAccessForWebScheduling() {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public Intent getEcheckinActivityIntent(@Nullable PatientContext patientContext, Context context, String appointmentCsn) {
            return null;
        }

        @Override
        public ComponentAccessResult hasAccessForEcheckinActivity(@Nullable PatientContext patientContext) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
    }

    /** Opens the care team of a stay, switches to all records and opens the one provider's detail dialog. */
    private static Dialog openProviderDetail(TestSession session, TestSession.HostActivity host, String provider) throws Exception {
        // The encounter-specific list is stubbed empty, so the provider only appears after the
        // switch to all records, which calls GetProviders.
        session.respond("/ClinicalInfo/GetEncounterSpecificProviders", "{\"Providers\":[]}");
        session.respond("/ClinicalInfo/GetProviders", "{\"Providers\":[" + provider + "]}");
        session.patientSecurity.add("ProviderWidgetList");
        // Both APIs are registered before the list fragment is created, so any lookups it makes
        // while it is set up can find them.
        TestSession.register(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class, new MyChartNowComponentAPI());
        TestSession.register(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class, new CareTeamComponentAPI());

        // Showing the list for an encounter sends the encounter-specific request first.
        Fragment list = host.show(ProviderListFragment.newInstance(session.encounterContext(), true));
        session.awaitRequests(1);
        // The switcher is a child fragment whose root ViewGroup holds one clickable view per tab;
        // index 1 is the all-records tab.
        ViewGroup tabs = (ViewGroup) list.getChildFragmentManager().findFragmentById(R.id.wp_careteam_providerlist_switchercontainerview).requireView();
        tabs.getChildAt(1).performClick();
        session.awaitRequests(2);
        // The second request is GetProviders, with a service prefix and a "/0/" segment in front
        // of the stubbed path.
        assertEquals("/Interconnect-Test_2016/0/ClinicalInfo/GetProviders", session.requests.get(1).path);

        RecyclerView rows = list.requireView().findViewById(R.id.wp_careteam_providerlist_recyclerview);
        // The adapter may exist only after the response is handled, so the test waits until it is
        // there and holds the one provider.
        TestSession.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out in a 1000 by 3000 box before row 0 can be found.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Dr. Ann Park", ((TextView) row.findViewById(R.id.wp_careteam_providerlist_item_name)).getText().toString());

        // Tapping the row adds the detail dialog fragment; executePendingTransactions commits it
        // now so that findFragmentByTag can see it.
        row.performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        // The tag is the list's class name followed by "#providerDetailFragment".
        DialogFragment detail = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(
                "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment#providerDetailFragment");
        assertTrue(detail instanceof OutpatientProviderDetailFragment);
        // The buttons are in the dialog, so the tests look them up through the Dialog rather than
        // through a fragment view.
        return detail.getDialog();
    }

    @Test
    public void providersOfAllRecordsAreListedAndCanBeMessaged() throws Exception {
        try (TestSession session = new TestSession()) {
            // The host messaging API is set for this session, so the message button's intent is
            // built by Messages.
            session.useHostApi(ComponentAPIKey.Message, new Messages());
            TestSession.HostActivity host = TestSession.host();
            // The provider allows messages, so the dialog is expected to show the send-message
            // button.
            Dialog detail = openProviderDetail(session, host, "{\"ObjectID\":\"D9\",\"Name\":\"Dr. Ann Park\",\"CanMessage\":true}");
            Button message = detail.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton);
            assertEquals(View.VISIBLE, message.getVisibility());
            assertEquals(host.getString(R.string.wp_care_team_popup_send_message), message.getText().toString());
            message.performClick();
            // getNextStartedActivity returns the intent the dialog started, which Messages built.
            Intent started = shadowOf(host).getNextStartedActivity();
            assertEquals("compose", started.getAction());
            assertEquals("D9", started.getStringExtra("to"));
        }
    }

    @Test
    public void aProviderWhoTakesAppointmentsCanBeScheduledWith() throws Exception {
        try (TestSession session = new TestSession()) {
            session.useHostApi(ComponentAPIKey.Appointment, new Scheduling());
            TestSession.HostActivity host = TestSession.host();
            Dialog detail = openProviderDetail(session, host, "{\"ObjectID\":\"D9\",\"Name\":\"Dr. Ann Park\","
                    + "\"CanDirectSchedule\":true,\"IsNewSchedulingEnabled\":true}");
            Button schedule = detail.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton);
            assertEquals(View.VISIBLE, schedule.getVisibility());
            assertEquals(host.getString(R.string.wp_care_team_popup_schedule_appointment), schedule.getText().toString());
            schedule.performClick();
            Intent started = shadowOf(host).getNextStartedActivity();
            assertEquals("schedule", started.getAction());
            assertEquals("D9", started.getStringExtra("with"));
            // The default of false means this passes only if the flag reached the intent as true.
            assertTrue(started.getBooleanExtra("direct", false));
        }
    }
}
