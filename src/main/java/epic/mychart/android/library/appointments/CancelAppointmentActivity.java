/*
 * Runs the cancel workflow for one appointment inside the JavaScript web view base screen.
 * createIntent stores the appointment's CSN, its primary organization and the direct-or-request
 * flag as extras. handleIntent reads them back, fills the base screen's title, button type and
 * loading view, and loads either the CancelAppointment or the CancelRequest workflow for that CSN.
 * When the screen is closed, onCloseRequested uses the base class's workflowDone flag to choose
 * between result 101, which can carry the cancelled CSN, and RESULT_CANCELED, and then finishes.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The mobile web workflow that cancels an appointment directly, or sends a request to cancel it.
 * When the workflow completes the screen returns result 101 with the cancelled appointment.
 */
public class CancelAppointmentActivity extends JavaScriptWebViewActivity
{
    /**
     * The result returned once the workflow has completed.
     */
    public static final int RESULT_APPOINTMENT_CHANGED = 101;

    /**
     * The keys carry the class name as a prefix so they stay apart from other extras in the same
     * intent.
     */
    private static final String APPT_CSN_KEY = "epic.mychart.android.library.appointments.CancelAppointmentActivity#apptcsnkey";
    private static final String APPT_ORG_KEY = "epic.mychart.android.library.appointments.CancelAppointmentActivity#apptorgkey";
    private static final String IS_DIRECT_KEY = "epic.mychart.android.library.appointments.CancelAppointmentActivity#isdirect";

    /**
     * Both fields are set only in handleIntent and are read again in onCloseRequested to build the
     * result data.
     */
    private String csn;
    private boolean isDirect;

    /**
     * @param context     The launching context.
     * @param appointment The appointment to cancel.
     * @param isDirect    True to cancel directly, false to send a cancel request.
     * @return The intent opening the workflow.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull Appointment appointment, boolean isDirect)
    {
        Intent intent = new Intent(context, CancelAppointmentActivity.class);
        // The CSN may be null or blank at this point; handleIntent checks it and shows a server
        // error instead of loading the workflow.
        intent.putExtra(APPT_CSN_KEY, appointment.getContactSerialNumber());
        // The organization is sent as a parcelable; if it arrives missing, handleIntent replaces
        // it with new OrganizationInfo(false).
        intent.putExtra(APPT_ORG_KEY, appointment.getPrimaryOrganizationInfo());
        intent.putExtra(IS_DIRECT_KEY, isDirect);
        return intent;
    }

    /**
     * Same as {@link #createIntent(Context, Appointment, boolean)}.
     */
    @NonNull
    public static Intent createCancelIntent(@NonNull Context context, @NonNull Appointment appointment, boolean isDirect)
    {
        // Only delegates, so both factories build identical intents.
        return createIntent(context, appointment, isDirect);
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        // These base-class fields are set before loadWorkflow, which is the last step of this
        // method.
        buttonType = 2;
        pageTitle = getString(R.string.wp_cancel_appointment_activity_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        csn = intent.getStringExtra(APPT_CSN_KEY);
        // A missing flag defaults to false, which means a cancel request rather than a direct
        // cancel.
        isDirect = intent.getBooleanExtra(IS_DIRECT_KEY, false);
        organization = intent.getParcelableExtra(APPT_ORG_KEY);
        // The default organization ensures the getExternal and getId calls below never run on
        // null.
        if (organization == null)
        {
            organization = new OrganizationInfo(false);
        }

        // With a missing or blank CSN there is nothing to cancel, so the error view is shown and
        // no workflow is loaded.
        if (StringUtils.isNullOrWhiteSpace(csn))
        {
            showServerError();
        }
        else
        {
            List<Parameter> params = new ArrayList<>();
            params.add(new Parameter("csn", csn));
            // Example: with csn "12345" and isDirect true, this loads CancelAppointment with the
            // single parameter csn=12345; with isDirect false it loads CancelRequest with the same
            // parameter.
            loadWorkflow(isDirect ? "CancelAppointment" : "CancelRequest", params, true,
                    organization.getExternal(), organization.getId());
        }
    }

    /**
     * Callers always read the result data, so it is sent also when the patient leaves without
     * cancelling. Once the workflow completed it names the appointment and how it was cancelled.
     */
    @Override
    protected void onCloseRequested()
    {
        Intent data = new Intent();
        // The list starts empty and gains an entry only after a completed direct cancel, so
        // callers always get a non-null list.
        ArrayList<String> canceled = new ArrayList<>();
        if (workflowDone)
        {
            data.putExtra("isDirCancel", isDirect);
            if (isDirect)
            {
                // A completed cancel request still returns 101, but with isDirCancel false and an
                // empty list, because nothing was cancelled yet.
                canceled.add(csn);
            }
            data.putStringArrayListExtra("extras_canceled_appts", canceled);
            setResult(RESULT_APPOINTMENT_CHANGED, data);
        }
        else
        {
            // Leaving before completion always reports isDirCancel false, whatever flag the intent
            // carried.
            data.putExtra("isDirCancel", false);
            data.putStringArrayListExtra("extras_canceled_appts", canceled);
            setResult(RESULT_CANCELED, data);
        }
        // Runs on both paths after setResult, so the result set above is the one the caller
        // receives.
        finish();
    }

    @Override
    protected boolean isCancelWorkflowEnabled()
    {
        return true;
    }
}
