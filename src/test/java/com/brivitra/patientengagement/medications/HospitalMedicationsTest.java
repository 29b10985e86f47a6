/*
 * Loads the encounter medication list through MedicationsComponentAPI inside a Robolectric
 * activity, then checks its rows, warning views and tab switcher. A second test checks the access
 * rules on their own. The session replays canned medication JSON and records the request.
 * Component APIs are registered on TestSession, and HomeMedications supplies the host's outpatient
 * list.
 */
package com.brivitra.patientengagement.medications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Hospital-stay medicines: the encounter's medications load into the stay tab, linked orders under
 * their AND/OR label and as-needed medicines under their own header.
 */
@RunWith(RobolectricTestRunner.class)
public class HospitalMedicationsTest {

    /** The host's home medication list, which the switcher's other tab shows. */
    public static class HomeMedications implements IMedicationsBridgingComponentAPI {
        /**
         * Returns a bare Fragment, so the switcher test can recognise the home tab by its exact
         * class.
         */
        @Override
        public Fragment getMedicationsFragment(Context context) {
            return new Fragment();
        }

        /**
         * Reports outpatient medicines as enabled.
         */
        @Override
        public boolean shouldDisableOutpatientMeds() {
            return false;
        }
    }

    @Test
    public void medicationsOfTheStayAreListed() throws Exception {
        try (TestSession session = new TestSession()) {
            // One plain medication, one OR group of two and one as-needed medication. The list
            // shows these as four rows.
            session.respond("/ClinicalInfo/GetEncounterSpecificMedications", "{"
                    + "\"Medications\":[{\"ID\":\"1\",\"Name\":\"Heparin\",\"Dose\":\"5000\",\"DoseUnits\":\"units\",\"Route\":\"subcutaneous\",\"Frequency\":\"every 8 hours\"}],"
                    + "\"LinkedMedications\":[{\"OrderLinkType\":\"2\",\"LinkedMedications\":[{\"ID\":\"2\",\"Name\":\"Morphine\"},{\"ID\":\"3\",\"Name\":\"Oxycodone\"}]}],"
                    + "\"PRNMedications\":[{\"ID\":\"4\",\"Name\":\"Ondansetron\",\"IsPRN\":true}]}");
            TestSession.register(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class, new MyChartNowComponentAPI());
            // The bridging API is supplied through the session's host API rather than the static
            // registry used for the other components.
            session.useHostApi(ComponentAPIKey.MedicationsBridging, new HomeMedications());
            TestSession.register(ComponentAPIKey.Medications, IMedicationsComponentAPI.class, new MedicationsComponentAPI());
            // Grants the MedsReview security point, and the access check below expects
            // ACCESS_ALLOWED with it.
            session.patientSecurity.add("MedsReview");
            MedicationsComponentAPI api = new MedicationsComponentAPI();
            assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api.hasAccessForEncounterSpecificMedications(session.encounterContext()));

            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            Fragment parent = api.getEncounterSpecificMedicationsParentFragment(session.encounterContext());
            // commitNow creates the fragment and its view immediately, so the view exists before
            // the request is awaited and searched.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, parent).commitNow();
            session.awaitRequests(1);

            TestSession.Request request = session.requests.get(0);
            assertEquals("/Interconnect-Test_2018/0/ClinicalInfo/GetEncounterSpecificMedications", request.path);
            assertTrue(request.body, request.body.contains("\"NowEncounterCSN\":\"CSN1\""));

            RecyclerView list = parent.requireView().findViewById(R.id.wp_recyclerview);
            // Four rows are expected: Heparin, the linked group as one row, the as-needed header
            // and Ondansetron.
            TestSession.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 3000);

            View first = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("Heparin", ((TextView) first.findViewById(R.id.wp_standard_cell_title)).getText().toString());
            View linked = list.findViewHolderForAdapterPosition(1).itemView;
            assertEquals(activity.getString(R.string.wp_medications_encounterspecific_linked_medication_or_label),
                    ((TextView) linked.findViewById(R.id.wp_linked_cell_label)).getText().toString());
            // Both linked members sit inside the one group row's container instead of taking rows
            // of their own.
            assertEquals(2, ((LinearLayout) linked.findViewById(R.id.wp_linked_cell_container)).getChildCount());
            View header = list.findViewHolderForAdapterPosition(2).itemView;
            // Both sides are upper-cased, so the check holds whether or not the header view
            // changes the text's case.
            assertEquals(activity.getString(R.string.wp_medications_encounterspecific_prn_header_label).toUpperCase(),
                    ((TextView) header.findViewById(R.id.wp_sectionheader_textview)).getText().toString().toUpperCase());
            // Once the list loads, the bottom warning is shown and the warning view is hidden.
            assertEquals(View.VISIBLE, parent.requireView().findViewById(R.id.wp_bottom_warning_textview).getVisibility());
            assertEquals(View.GONE, parent.requireView().findViewById(R.id.wp_warningview).getVisibility());

            // Home medication list: the switcher's other tab shows the host's outpatient list.
            ViewGroup tabs = (ViewGroup) parent.getChildFragmentManager().findFragmentById(R.id.wp_switcher_layout).requireView();
            assertEquals(2, tabs.getChildCount());
            tabs.getChildAt(1).performClick();
            // The click only queues the fragment transaction. Executing it first lets the content
            // slot be read.
            parent.getChildFragmentManager().executePendingTransactions();
            // Exact class equality matches the bare Fragment from HomeMedications and not any
            // subclass.
            assertEquals(Fragment.class, parent.getChildFragmentManager().findFragmentById(R.id.wp_content_layout).getClass());
        }
    }

    @Test
    public void theStayListNeedsTheFeatureAndNoDenial() throws Exception {
        try (TestSession session = new TestSession()) {
            MedicationsComponentAPI api = new MedicationsComponentAPI();
            // Without the server feature, the answer is MISSING_SERVER_UPDATE.
            session.features.remove(SupportedFeature.ENCOUNTERSPECIFIC_MEDICATIONS);
            assertEquals(ComponentAccessResult.MISSING_SERVER_UPDATE, api.hasAccessForEncounterSpecificMedications(session.encounterContext()));
            session.patientSecurity.add("DENYMyChartNowMedications");
            // The feature is still missing here, yet the denial point yields MISSING_SECURITY. The
            // security denial is therefore reported ahead of the missing feature.
            assertEquals(ComponentAccessResult.MISSING_SECURITY, api.hasAccessForEncounterSpecificMedications(session.encounterContext()));
        }
    }
}
