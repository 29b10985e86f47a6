package epic.mychart.android.library.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.appointments.PortalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native scheduling (job 57): the schedule screen asks for the reasons for visit, then the visit
 * types and providers of the chosen reason; times are only looked for once a provider is chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleStartActivityTest extends PortalTestBase {

    @Test
    public void theReasonLeadsToItsVisitTypesAndProviders() throws Exception {
        server.login(new String[]{"MOBSCHED"}, "");
        server.reply("/scheduling/information", "<SchedulingInformation><Reasons>"
                + "<ReasonForVisit><Code>R7</Code><Name>Check-up</Name><ServiceId>S1</ServiceId></ReasonForVisit>"
                + "</Reasons></SchedulingInformation>");
        server.reply("/scheduling/visitTypes/R7", "<VisitTypeInformation><VisitTypes><string>V1</string></VisitTypes>"
                + "<Centers><string>C1</string></Centers></VisitTypeInformation>");
        server.reply("/scheduling/providers/R7", "<SchedulingProvidersInformation><Providers>"
                + "<Provider><ID>P1</ID><Name>Dr Lee</Name></Provider></Providers></SchedulingProvidersInformation>");

        Intent intent = WPAPIAppointments.makeSchedulingIntent(RuntimeEnvironment.getApplication());
        assertNotNull(intent);
        assertEquals(ScheduleStartActivity.class.getName(), intent.getComponent().getClassName());
        ScheduleStartActivity activity = Robolectric.buildActivity(ScheduleStartActivity.class, intent).setup().get();
        PortalStandIn.waitFor(() -> server.requests.toString().contains("/scheduling/providers/R7"));

        assertTrue(server.requests.toString(), server.requests.get(0).endsWith("/scheduling/information"));
        assertTrue(server.requests.toString(), server.requests.get(1).endsWith("/scheduling/visitTypes/R7"));
        assertTrue(server.requests.toString(), server.requests.get(2).endsWith("/scheduling/providers/R7"));

        // Without a provider chosen, no times are looked for.
        ShadowDialog.reset();
        activity.findViewById(R.id.ScheduleStart_FindAvailableTimes).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull("the patient is asked to choose a provider", ShadowDialog.getLatestDialog());
    }
}
