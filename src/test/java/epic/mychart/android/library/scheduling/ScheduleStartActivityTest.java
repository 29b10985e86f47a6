/*
 * Runs ScheduleStartActivity against canned server replies for each scheduling request. Setup
 * loads the reasons, then the visit types and providers of the first reason's code, in that order.
 * Choosing a provider from the chooser dialog lets Find Available Times start SlotsViewActivity.
 * That activity asks /scheduling/slots, and a tapped slot posts /scheduling/schedule. The
 * resulting CSN comes back to the schedule screen through newIntent, which sets RESULT_OK and
 * finishes it.
 */
package epic.mychart.android.library.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.appointments.PortalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native scheduling (job 57): the schedule screen asks for the reasons for visit, then the visit
 * types and providers of the chosen reason; times are only looked for once a provider is chosen,
 * and a picked time is booked and ends scheduling.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleStartActivityTest extends PortalTestBase {

    @Test
    public void theReasonLeadsToItsVisitTypesAndProviders() throws Exception {
        // MOBSCHED must be among the enabled features for makeSchedulingIntent to give an intent
        // rather than null, which the assertNotNull below checks.
        server.login(new String[]{"MOBSCHED"}, "");
        server.reply("/scheduling/information", "<SchedulingInformation><Reasons>"
                + "<ReasonForVisit><Code>R7</Code><Name>Check-up</Name><ServiceId>S1</ServiceId></ReasonForVisit>"
                + "</Reasons></SchedulingInformation>");
        // The path segment R7 is the reason's Code, so these replies only match if the activity
        // builds its follow-up requests from that code.
        server.reply("/scheduling/visitTypes/R7", "<VisitTypeInformation><VisitTypes><string>V1</string></VisitTypes>"
                + "<Centers><string>C1</string></Centers></VisitTypeInformation>");
        server.reply("/scheduling/providers/R7", "<SchedulingProvidersInformation><Providers>"
                + "<Provider><ID>P1</ID><Name>Dr Lee</Name></Provider></Providers></SchedulingProvidersInformation>");

        Intent intent = WPAPIAppointments.makeSchedulingIntent(RuntimeEnvironment.getApplication());
        assertNotNull(intent);
        assertEquals(ScheduleStartActivity.class.getName(), intent.getComponent().getClassName());
        ScheduleStartActivity activity = Robolectric.buildActivity(ScheduleStartActivity.class, intent).setup().get();
        // The provider request is the last of the three, so once it has been sent all three
        // requests are in the log.
        PortalStandIn.waitFor(() -> server.requests.toString().contains("/scheduling/providers/R7"));

        // Requests are recorded in send order, and indexes 0 to 2 show the reasons are fetched
        // before either of the reason's lists.
        assertTrue(server.requests.toString(), server.requests.get(0).endsWith("/scheduling/information"));
        assertTrue(server.requests.toString(), server.requests.get(1).endsWith("/scheduling/visitTypes/R7"));
        assertTrue(server.requests.toString(), server.requests.get(2).endsWith("/scheduling/providers/R7"));

        // Without a provider chosen, no times are looked for.
        ShadowDialog.reset();
        activity.findViewById(R.id.ScheduleStart_FindAvailableTimes).performClick();
        // No activity is started, and a dialog appears instead, so finding times is blocked while
        // no provider is chosen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull("the patient is asked to choose a provider", ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTimeOfTheChosenProviderIsBookedAndSchedulingEnds() throws Exception {
        server.login(new String[]{"MOBSCHED"}, "");
        // The service id S-PHYS is what later requests send as ReasonForVisitIndex, not the
        // reason's code 1.
        server.reply("/scheduling/information", "<SchedulingInformation><Reasons>"
                + "<ReasonForVisit><Code>1</Code><Name>Annual physical</Name><ServiceID>S-PHYS</ServiceID></ReasonForVisit>"
                + "</Reasons></SchedulingInformation>");
        server.reply("/scheduling/visitTypes/1", "<VisitTypeInformation><VisitTypeIDs><string>VT-PHYS</string></VisitTypeIDs>"
                + "<CenterIDs><string>C1</string></CenterIDs></VisitTypeInformation>");
        // Provider P1 points to department DEP1, whose center C1 is listed under Centers; the
        // chooser groups providers under that center.
        server.reply("/scheduling/providers/1", "<SchedulingProvidersInformation><Providers>"
                + "<Provider><ID>P1</ID><Name>Dr Lee</Name><DepartmentIDs><string>DEP1</string></DepartmentIDs></Provider></Providers>"
                + "<Departments><Department><ID>DEP1</ID><Name>Family Medicine</Name><Center><Code>C1</Code><Name>North</Name></Center></Department></Departments>"
                + "<Centers><Category><Code>C1</Code><Name>North</Name></Category></Centers></SchedulingProvidersInformation>");
        server.reply("/scheduling/slots", "<SlotsResponse><Slots><Slot><StartTime>2030-05-01T09:30:00</StartTime>"
                + "<DepartmentID>DEP1</DepartmentID><DepartmentName>Family Medicine</DepartmentName></Slot></Slots></SlotsResponse>");
        // The booking reply's CSN is what the completion intent later carries in its EXTRA_CSN
        // extra.
        server.reply("/scheduling/schedule", "<ScheduleResponse><CSN>E9001</CSN></ScheduleResponse>");
        ActivityController<ScheduleStartActivity> start = Robolectric.buildActivity(ScheduleStartActivity.class,
                WPAPIAppointments.makeSchedulingIntent(RuntimeEnvironment.getApplication())).setup();
        TextView provider = start.get().findViewById(R.id.ScheduleStart_LocationProviderValue);
        String loading = start.get().getString(R.string.wp_loadingdialog_general);
        // The provider field shows the general loading text until the providers reply is applied,
        // so a change of text means the chooser has data.
        PortalStandIn.waitFor(() -> !loading.contentEquals(provider.getText()));

        // The provider chooser: a header for the center, then its providers.
        start.get().onProviderLocation(null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView providers = ShadowDialog.getLatestDialog().findViewById(R.id.LocationAndProvider_List);
        // Position 0 is the center header, so position 1 is provider P1, the first provider.
        shadowOf(providers).performItemClick(1);
        start.get().findViewById(R.id.ScheduleStart_FindAvailableTimes).performClick();
        // The intent started by Find Available Times is used to build the times screen, carrying
        // the chosen reason, provider and department.
        SlotsViewActivity slots = Robolectric.buildActivity(SlotsViewActivity.class, shadowOf(start.get()).getNextStartedActivity()).setup().get();
        ListView times = slots.findViewById(R.id.SlotsView_Times);
        // The adapter count reaches 1 once the single slot in the reply is loaded.
        PortalStandIn.waitFor(() -> times.getAdapter().getCount() == 1);
        assertTrue(server.bodyOf("/scheduling/slots"), server.bodyOf("/scheduling/slots").contains("<ReasonForVisitIndex>S-PHYS</ReasonForVisitIndex>"));

        // Tapping the only time books it; the next started activity appears only after the booking
        // reply returns.
        shadowOf(times).performItemClick(0);
        PortalStandIn.waitFor(() -> shadowOf(slots).peekNextStartedActivity() != null);

        String booking = server.bodyOf("/scheduling/schedule");
        // The booking body must combine the reason's service id, the chosen provider and the
        // slot's department and start time with the visit type from the visit types reply.
        assertTrue(server.requests.toString(), booking != null && booking.contains("<ReasonForVisitIndex>S-PHYS</ReasonForVisitIndex>")
                && booking.contains("<ProviderID>P1</ProviderID>") && booking.contains("<DepartmentID>DEP1</DepartmentID>")
                && booking.contains("<StartTime>2030-05-01T09:30:00</StartTime>") && booking.contains("<string>VT-PHYS</string>"));
        Intent complete = shadowOf(slots).getNextStartedActivity();
        assertEquals("E9001", complete.getStringExtra("epic.mychart.android.library.scheduling.library.EXTRA_CSN"));
        // Delivered to the running schedule screen, which reports the booking to the host and closes.
        start.newIntent(complete);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(start.get()).getResultCode());
        assertTrue(start.get().isFinishing());
    }
}
