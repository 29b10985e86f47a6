package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity for showing one of the different types of appointment AVS web pages.
 */
public class AppointmentAvsWebViewActivity extends JavaScriptWebViewActivity {

    @Override
    protected void handleIntent(Intent intent) {
        // Set before the type is checked, so these values apply even when no page is loaded.
        buttonType = 1;
        pageTitle = getResources().getString(R.string.wp_after_visit_summary);

        // Use the loading container for the wait indicator.
        loadingContainer = findViewById(R.id.Loading_Container);

        // Get extras from intent. (Intent contains pertinent "info" about our AVS.)
        Bundle extras = getIntent().getExtras();
        // Every builder below puts at least the ORG extra, so a missing bundle means the intent
        // was not built by them.
        if (extras == null) {
            throw new RuntimeException("AppointmentAvsWebViewActivity handleIntent did not " +
                "receive any extras. This activity needs information to be passed in via intent " +
                "extras - such as csn and org info.");
        }

        // Get the CSN/ICSN.
        String icsn = extras.getString("epic.mychart.android.library.appointmentAVS$AppointmentCSN");

        // Get the Organization info.
        organization = extras.getParcelable("epic.mychart.android.library.appointmentAVS$AppointmentORG");

        // Initialize the generic parameter list.
        List<Parameter> args = new ArrayList<>();

        // Get display settings.
        boolean hideTabs = extras.getBoolean("epic.mychart.android.library.appointmentAVS$AppointmentHIDETABS", false);
        // The type set by the builders picks the page. A null or blank type returns here, after
        // the title is set, without loading anything.
        String type = intent.getType();
        if (StringUtils.isNullOrWhiteSpace(type)) {
            return;
        }

        // Types from createAvsIntent. The ORG extra must be present, since organization is
        // dereferenced without a null check.
        if (TextUtils.equals(type, "avsvisitsummary") ||
                TextUtils.equals(type, "avsvisitdetails") ||
                TextUtils.equals(type, "admissionsavs")) {
            args.clear();
            args.add(new Parameter("csn", icsn));

            loadWorkflow(type, args, true,
                organization.isExternal(), organization.getOrganizationId());
        } else if (TextUtils.equals(type, "dxrvisits")) {
            // Only this page replaces the default title. updateTitle shows whatever title holds.
            pageTitle = getResources().getString(R.string.wp_visit_details);

            args.clear();
            String ref = extras.getString("epic.mychart.android.library.appointmentAVS$AppointmentREF");
            // The organization id goes in as a page parameter, and loadWebApp is called without
            // the organization arguments that the other branches pass.
            args.add(new Parameter("dxoID", organization.getOrganizationId()));
            args.add(new Parameter("refID", ref));

            loadWebApp("dxrvisits", args, true);

        } else if (TextUtils.equals(type, "notes") ||
                TextUtils.equals(type, "admissionsnotes")) {
            args.clear();
            args.add(new Parameter("csn", icsn));
            // The extra defaults to false when absent, as with createNotesIntent, so hidetabs is
            // sent only when it was asked for.
            if (hideTabs) {
                args.add(new Parameter("hidetabs",  "1"));
            }

            loadWorkflow(type, args, true,
                organization.isExternal(), organization.getOrganizationId());
        }

    }

    /**
     * Shows the title chosen in handleIntent.
     */
    @Override
    protected void updateTitle() {
        setTitle(pageTitle);
    }

    /**
     * Builds an intent for displaying the AVS web page for appointments
     *
     * @param context The context to be used for the intent
     * @param icsn The CSN associated with the appointment
     * @param ORG The organization info for the server the appointment is with
     * @param isAdmission A flag indicating whether the intent is for an inpatient admission. If false,
     *                    then it's assumed that it's for a visit.
     * @param isVisitSummary A flag indicating whether the visit summary page is shown. If false,
     *                       the visit details page is shown instead.
     * @return The newly built intent
     */
    public static Intent createAvsIntent(Context context, String icsn, OrganizationInfo ORG, boolean isAdmission, boolean isVisitSummary) {

        Intent avsIntent = new Intent(context, AppointmentAvsWebViewActivity.class);
        avsIntent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentCSN", icsn);
        avsIntent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", ORG);

        // An admission ignores isVisitSummary, because admissions have only one AVS type.
        if(isAdmission) {
            avsIntent.setType("admissionsavs");
        } else {
            avsIntent.setType(isVisitSummary ? "avsvisitsummary" : "avsvisitdetails");
        }

        return avsIntent;
    }

    /**
     * Builds an intent for DXR visits
     *
     * @param context The context to be used for the intent
     * @param REF The reference number for the appointment
     * @param ORG The organization info for the server the appointment is with
     * @return The newly built intent
     */
    public static Intent createDxrVisitsIntent(Context context, String REF, OrganizationInfo ORG) {
        Intent dxrVisitIntent = new Intent(context, AppointmentAvsWebViewActivity.class);
        dxrVisitIntent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentREF", REF);
        dxrVisitIntent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", ORG);
        // No CSN extra is put here. The dxrvisits branch reads only REF and ORG.
        dxrVisitIntent.setType("dxrvisits");
        return dxrVisitIntent;
    }

    /**
     * Builds an intent for displaying the Notes web page for appointments
     *
     * @param context The context to be used for the intent
     * @param icsn The CSN associated with the appointment
     * @param ORG The organization info for the server the appointment is with
     * @param isAdmission A flag that indicates whether or not the appointment is an inpatient admission
     * @return The newly built intent
     */
    public static Intent createNotesIntent(Context context, String icsn, OrganizationInfo ORG, boolean isAdmission) {
        Intent notesIntent = new Intent(context, AppointmentAvsWebViewActivity.class);
        notesIntent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentCSN", icsn);
        notesIntent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", ORG);

        if(isAdmission) {
            notesIntent.setType("admissionsnotes");
        } else {
            notesIntent.setType("notes");
        }

        return notesIntent;
    }

    /**
     * Builds an intent for displaying the Notes web page for appointments
     *
     * @param context The context to be used for the intent
     * @param icsn The CSN associated with the appointment
     * @param ORG The organization info for the server the appointment is with
     * @param shouldHideTabs A flag that indicates whether the tabs of the page are hidden
     * @param isAdmission A flag that indicated whether or not the appointment is an inpatient admission
     * @return The newly built intent
     */
    public static Intent createNotesIntentHideTabs(Context context, String icsn, OrganizationInfo ORG, boolean shouldHideTabs, boolean isAdmission) {
        // Builds on createNotesIntent so the type, CSN and ORG stay the same, and only the tab
        // flag is added.
        Intent notesIntent = createNotesIntent(context, icsn, ORG, isAdmission);
        notesIntent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentHIDETABS", shouldHideTabs);
        return notesIntent;
    }

}
