/*
 * Checks the medications list screen under Robolectric. It loads the medications from replies
 * served on the inherited server, shows them in a ListView, and opens a detail screen when a row
 * is tapped. A second test builds the intent from a refill alert for the patient at index 1 and
 * expects that patient's list rather than the current one. setUp logs in with only the MEDSREVIEW
 * page and an empty features string for both tests.
 */
package epic.mychart.android.library.medications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import epic.mychart.android.library.PortalTestBase;
import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.RxRefillsReadyAlert;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.api.medications.WPAPIMedications;
import epic.mychart.android.library.appointments.PortalStandIn;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Job 71: without the medications web page, the host's medications intent lists the patient's
 * medications read from the server, and a tap opens that medication.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicationsActivityTest extends PortalTestBase {

    @Before
    public void setUp() throws Exception {
        server.login(new String[]{"MEDSREVIEW"}, "");
    }

    @Test
    public void listsTheMedicationsAndATapOpensOne() throws Exception {
        // Two medications are served, so the list must reach exactly two rows.
        server.reply("/medications", "<MedicationsResponse><Medications>"
                + "<Medication><Name>Lisinopril 10 mg tablet</Name><Sig>Take 1 tablet daily</Sig></Medication>"
                + "<Medication><Name>Metformin 500 mg tablet</Name><Sig>Take 1 tablet twice daily</Sig></Medication>"
                + "</Medications></MedicationsResponse>");
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the public API, as a host would get it.
        Intent intent = WPAPIMedications.makeMedicationsIntent(context);
        assertNotNull(intent);

        MedicationsActivity activity = Robolectric.buildActivity(MedicationsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.wp_medications_list);
        // Rows arrive asynchronously, so the test waits for the count to reach two.
        PortalStandIn.waitFor(() -> list.getAdapter().getCount() == 2);

        assertEquals(2, list.getAdapter().getCount());
        // The tap on row 1, the Metformin row, must start MedicationBodyActivity.
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MedicationBodyActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aProxysRefillAlertListsTheProxysMedications() throws Exception {
        // Stores a single patient access, P2.
        SessionStore.setPatientAccesses(Collections.singletonList(XmlUtils.parse(
                "<PatientAccess><AccountId>P2</AccountId><Name>Kid Doe</Name></PatientAccess>", "PatientAccess", PatientAccess.class)));
        // The two paths return different lists, so the one row shown reveals which path was asked.
        server.reply("/medications", "<Medications><Medication><Name>Lisinopril 10 mg tablet</Name></Medication></Medications>");
        server.reply("/1/medications", "<Medications><Medication><Name>Amoxicillin 250 mg/5 mL</Name></Medication></Medications>");
        // The alert's PatientIndex of 1 selects the proxy; it is parsed with a null root element
        // name.
        DummyAlert dummy = XmlUtils.parse("<Alert><Count>2</Count><PatientIndex>1</PatientIndex></Alert>", null, DummyAlert.class);
        // The intent comes from the refill alert itself, not from the medications API.
        Intent intent = new RxRefillsReadyAlert(dummy).getIntent(RuntimeEnvironment.getApplication());

        MedicationsActivity activity = Robolectric.buildActivity(MedicationsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.wp_medications_list);
        PortalStandIn.waitFor(() -> list.getAdapter().getCount() == 1);

        // The only row is Amoxicillin, the proxy's medication, not the Lisinopril served on the
        // plain path.
        assertEquals("Amoxicillin 250 mg/5 mL", ((Medication) list.getAdapter().getItem(0)).getName());
    }
}
