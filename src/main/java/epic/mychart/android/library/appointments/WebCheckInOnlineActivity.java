package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.geofence.ArrivalMonitor;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * WebCheckInOnlineActivity is the activity for helping a user through the online check-in page.
 *
 */

public class WebCheckInOnlineActivity extends JavaScriptWebViewActivity
{
    /**
     * Returns an intent to start a WebCheckInOnlineActivity.
     * @param context The context that the intent will be called from.
     * @param csn The individual appointment identifier to check-in.
     * @param orgInfo Organization info.
     * @param isInpatient Whether the check-in is for an inpatient encounter.
     * @param isEncrypted Whether the csn is encrypted.
     * @param isEVisit Whether the check-in is for an E-Visit encounter.
     * @return The intent to start the activity.
     */
    @NonNull
    public static Intent buildCheckInIntent(@NonNull Context context, @NonNull String csn, @Nullable OrganizationInfo orgInfo,
                                            @Nullable Boolean isInpatient, @Nullable Boolean isEncrypted, @Nullable Boolean isEVisit){
        // Null Boolean flags are stored as null, and getBooleanExtra reads them back as false.
        Intent retVal = new Intent(context, WebCheckInOnlineActivity.class);
        retVal.putExtra(APPT_CSN_KEY, csn);
        retVal.putExtra(APPT_ORG_KEY, orgInfo);
        retVal.putExtra(IS_INPATIENT_EXTRA, isInpatient);
        retVal.putExtra(IS_EVISIT_EXTRA, isEVisit);
        // Only added when true, because handleIntent checks whether this extra exists, not its
        // value; putting "0" here would still count as encrypted.
        if(Boolean.TRUE.equals(isEncrypted)){
            retVal.putExtra(IS_ENCRYPTED, "1");
        }
        return retVal;
    }

    /**
     * Returns null when there is no context or the csn is blank, so callers must check. No
     * organization is attached; handleIntent falls back to a default one and loads by patient
     * index instead.
     */
    public static Intent buildGeofenceCheckInIntent(Context context, String csn, int patientIndex) {
        if (context == null || StringUtils.isNullOrWhiteSpace(csn)) {
            return null;
        }

        Intent retVal = new Intent(context, WebCheckInOnlineActivity.class);
        retVal.putExtra(APPT_CSN_KEY, csn);
        retVal.putExtra(EXTRA_PATIENT_INDEX, patientIndex);
        // This flag sends both handleIntent and getPatientIndex down the patient-index path.
        retVal.putExtra(IS_ARRIVAL_EXTRA, true);
        return retVal;
    }

    private static final String APPT_CSN_KEY = "epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptcsnkey";
    private static final String APPT_ORG_KEY = "epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptorgkey";
    private static final String EXTRA_PATIENT_INDEX = "geofence#patientIndexKey";
    private static final String IS_ARRIVAL_EXTRA = "geofence#arrivalkey";

    private static final String IS_INPATIENT_EXTRA = "isInpateint";
    private static final String IS_EVISIT_EXTRA = "isEVisit";

    private static final String IS_ENCRYPTED = "IsEncrypted";

    /**
     * Sets the title for this activity.
     */
    @Override
    protected void updateTitle(){
        setTitle(pageTitle);
    }

    @Override
    protected void handleIntent(Intent intent){

        buttonType = 2;

        // E-Visit wins over inpatient when both flags are set.
        if(intent.getBooleanExtra(IS_EVISIT_EXTRA, false)) {
            pageTitle = PatientContext2.getInstructionText(this, PatientContext2.InstructionType.EVisitTitle);
        }else if(intent.getBooleanExtra(IS_INPATIENT_EXTRA, false)) {
            pageTitle = PatientContext2.getInstructionText(this, PatientContext2.InstructionType.ECheckInForInpatient);
        }else {
            pageTitle = PatientContext2.getInstructionText(this, PatientContext2.InstructionType.ECheckIn);
        }

        loadingContainer = findViewById(R.id.Loading_Container);

        String csn = intent.getStringExtra(APPT_CSN_KEY);
        // A missing organization becomes OrganizationInfo(false), so the later getExternal and
        // getId calls never see null.
        organization = intent.getParcelableExtra(APPT_ORG_KEY);
        if(organization == null) {
            organization = new OrganizationInfo(false);
        }
        boolean isArrival = intent.getBooleanExtra(IS_ARRIVAL_EXTRA, false);

        if(StringUtils.isNullOrWhiteSpace(csn)) {
            showServerError();
        } else {
            List<Parameter> params = new ArrayList<>();
            params.add(new Parameter("csn", csn));
            // The server parameter is always "1", whatever value the extra holds.
            if (intent.hasExtra(IS_ENCRYPTED)) {
                params.add(new Parameter(IS_ENCRYPTED, "1"));
            }

            if (!isArrival) {
                loadWorkflow("Echeckin", params, true, organization.getExternal(), organization.getId());
            } else {
                // Uses the local user's index when no index was passed.
                int patientIndex = intent.getIntExtra(EXTRA_PATIENT_INDEX, SessionStore.getLocalUserIndex());
                setForwardPatient(SessionStore.getAccount(patientIndex));
                loadWorkflowForPatient("Echeckin", params, true, patientIndex);
            }
        }
    }

    @Override
    protected int getPatientIndex() {
        // Uses the same index and fallback as handleIntent, so both resolve to the same patient.
        if (getIntent() != null && getIntent().getBooleanExtra(IS_ARRIVAL_EXTRA, false)) {
            return getIntent().getIntExtra(EXTRA_PATIENT_INDEX, SessionStore.getLocalUserIndex());
        } else {
            return super.getPatientIndex();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Arrival prompts are re-enabled only when the activity is really closing, not when it is
        // just paused.
        if (isFinishing()) {
            ArrivalMonitor.setPromptSuppressed(false);
        }
    }

    /**
     * Takes a url and then performs based on that.
     * @param url A url loaded on the page.
     */
    @Override
    protected void handleUrl(String url){
        Uri uri = Uri.parse(url);
        String isEVisitString = uri.getQueryParameter("isEVisit");
        // Only the exact value "1" counts. A missing or other value takes the normal path.
        final boolean isEVisitFlag = isEVisitString != null && isEVisitString.equals("1");

        if(isEVisitFlag){
            // The csn comes from the URL and may be null.
            Intent intent = FutureAppointmentFragment.createIntentForCsn(this, uri.getQueryParameter("csn"),
                                                                         true, null, null, false);
            startActivity(intent);
            setLoading(true);
            completeActivity();
        }else{
            setLoading(true);
            super.handleUrl(url);
        }

    }

    /**
     * Gets the script that will check whether anything has loaded on the page.
     * @return A script to determine whether the page has loaded or whether an error occurred.
     */
    @Override
    protected String getLoadedCheckScript(){
        // JavaScript OR: the page also counts as loaded when any element with class
        // echeckincomplete exists.
        return super.getLoadedCheckScript() + "||document.getElementsByClassName('echeckincomplete').length";
    }

    /**
     * Called when the user presses the device back button. Finishes the activity, or requests
     * cancelling the workflow once.
     */
    @Override
    public void onBackPressed() {
        if(!canGoBack){
            finish();
        }else{
            // getAndSet makes repeated back presses request a cancel only once until the flag is
            // cleared.
            if(!backPressedFlag.getAndSet(true)){
                cancelRequested = true;
                cancelWorkflow();
            }
        }
    }

    @Override
    protected String getCancelCheckScript(){
        // Yields 1 if any visible cancel-workflow button is not display:none. Otherwise it yields
        // 0, including when the script throws.
        return "(function(){try{var n=0;$('.button.cancelworkflow').filter(':visible').each(function(){if($(this).css('display')!=='none'){n=1;return;}});return n;}catch(err){return 0;}})()";
    }

    @Override
    protected boolean isCancelWorkflowEnabled(){
        return true;
    }
}
