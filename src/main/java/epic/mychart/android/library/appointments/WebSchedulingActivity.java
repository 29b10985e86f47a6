package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebViewBridge;
import epic.mychart.android.library.geofence.ArrivalMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * WebSchedulingActivity is the activity for helping a user through the self schedule page.
 *
 */

public class WebSchedulingActivity extends JavaScriptWebViewActivity
{
    /**
     * The integer codes travel in intent extras under SELF_SCHED_MODE_KEY. valueOf(int) maps them
     * back and returns Unknown for any unmatched code, e.g. 9.
     */
    public enum SchedulingMode {
        Unknown(-1),
        Scheduling(0),
        Reschedule(1),
        CareTeamDirectScheduling(2),
        CareTeamApptRequest(3),
        MessageScheduling(4),
        OnDemandTelehealth(5),
        CampaignsScheduling(6),
        TicketScheduling(7);

        private int _value;
        SchedulingMode(int value) {
            this._value = value;
        }

        public static SchedulingMode valueOf(int value) {
            for(SchedulingMode mode : values()) {
                if(mode.getValue() == value) {
                    return mode;
                }
            }
            return Unknown;
        }

        /**
         * The workflow name passed to loadWorkflow. Scheduling, OnDemandTelehealth and
         * CampaignsScheduling all send "Scheduling", and Unknown yields null.
         */
        public String getMode() {
            switch (valueOf(_value)) {
                case Scheduling:
                    return "Scheduling";
                case Reschedule:
                    return "Reschedule";
                case CareTeamDirectScheduling:
                    return "CareTeamDirectScheduling";
                case CareTeamApptRequest:
                    return "CareTeamApptRequest";
                case MessageScheduling:
                    return "MessageAppointmentMake";
                case OnDemandTelehealth:
                    return "Scheduling";
                case CampaignsScheduling:
                    return "Scheduling";
                case TicketScheduling:
                    return "Ticket";
                default:
                    return null;
            }
        }

        public int getValue() {
            return _value;
        }
    }

    private static final String SELF_SCHED_MODE_KEY = "epic.mychart.android.library.appointments.WebSchedulingActivity#extramode";
    private static final String SELF_SCHED_ORG_KEY = "epic.mychart.android.library.appointments.WebSchedulingActivity#extraorgkey";
    private static final String EXTRA_PARAM_KEY = "extraParameters";

    // Script to check if element found
    protected final String calendarLengthScript = "$('#calendar').length";
    // Script to click the last calendar anchor, closing the window if that fails
    protected final String calendarClickScript = "try{var calendarAnchors = $('#calendar a'); calendarAnchors[calendarAnchors.length-1].click();}catch(err){Android.closeWindow();}";

    /**
     * Set in handleIntent. handleUrl declares a local named mode for the URL parameter, so there
     * this field is reached as this.mode.
     */
    private WebSchedulingActivity.SchedulingMode mode;
    /**
     * Keeps the csn-based completion branch in handleUrl from running more than once per activity
     * instance.
     */
    private boolean workflowHandled = false;

    /**
     * Returns an intent that launches WebSchedulingActivity to schedule an appointment from a
     * message.
     * @param context The context that the intent will be called from.
     * @param messageId The message identifier.
     * @param task The task.
     * @param orgInfo Organization info.
     * @return The intent to start the activity.
     */
    public static Intent createMessageSchedulingIntent(Context context, final String messageId,
                                                       final String task,
                                                       OrganizationInfo orgInfo) {
        Intent retVal = new Intent(context, WebSchedulingActivity.class);
        retVal.putExtra(SELF_SCHED_MODE_KEY, SchedulingMode.MessageScheduling.getValue());
        retVal.putExtra(SELF_SCHED_ORG_KEY, orgInfo);
        final ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter("mid", messageId));
        params.add(new Parameter("task", task));
        retVal.putParcelableArrayListExtra(EXTRA_PARAM_KEY, params);
        return retVal;
    }

    /**
     * Returns an intent that launches WebSchedulingActivity to schedule a ticket
     * @param context The context that the intent will be called from.
     * @param ticketGroupId The ticket identifier
     * @param ticketReasonId the reason for the ticket
     * @param orgInfo Organization info.
     * @return An intent to launch the appropriate scheduling activity.
     */
    public static Intent createTicketSchedulingIntent(final Context context, final String ticketGroupId,
            final String ticketReasonId, final String ticketReasonName, final OrganizationInfo orgInfo) {
        Intent retVal = new Intent(context, WebSchedulingActivity.class);

        // A reason id turns this into MessageScheduling. Example: ("G1", "R1", "Name") gives
        // MessageScheduling with ticketId, mid and task.
        if(!StringUtils.isNullOrWhiteSpace(ticketReasonId)) {
            retVal.putExtra(SELF_SCHED_MODE_KEY, WebSchedulingActivity.SchedulingMode.MessageScheduling.getValue());
        } else {
            retVal.putExtra(SELF_SCHED_MODE_KEY, WebSchedulingActivity.SchedulingMode.TicketScheduling.getValue());
        }

        retVal.putExtra(SELF_SCHED_ORG_KEY, orgInfo);

        // Without a group id no parameter list is stored, and handleIntent then passes null
        // parameters to loadWorkflow.
        if (!TextUtil.isEmpty(ticketGroupId)) {
            final ArrayList<Parameter> params = new ArrayList<>();
            params.add(new Parameter("ticketId", ticketGroupId));
            if(!StringUtils.isNullOrWhiteSpace(ticketReasonId)) {
                params.add(new Parameter("mid", ticketReasonId));
                if (!StringUtils.isNullOrWhiteSpace(ticketReasonName)) {
                    params.add(new Parameter("task", ticketReasonName));
                }
            }
            retVal.putParcelableArrayListExtra(EXTRA_PARAM_KEY, params);
        }
        return retVal;
    }

    /**
     * Returns an intent to start a WebSchedulingActivity.
     * @param context The context that the intent will be called from.
     * @return The intent to start the activity.
     */
    public static Intent createDefaultSchedulingIntent(Context context){
        // All-null arguments give TicketScheduling with no parameter list.
        return createTicketSchedulingIntent(context, null, null, null, new OrganizationInfo(false));
    }

    /**
     * Returns an intent to start a WebSchedulingActivity for a care team provider.
     */
    public static Intent createCareTeamSchedulingIntent(Context context, IAppointmentComponentAPI.IAppointmentProvider provider){
        Intent retVal = new Intent(context, WebSchedulingActivity.class);
        if(provider.canDirectSchedule()) {
            retVal.putExtra(SELF_SCHED_MODE_KEY, WebSchedulingActivity.SchedulingMode.CareTeamDirectScheduling.getValue());
        } else {
            retVal.putExtra(SELF_SCHED_MODE_KEY, WebSchedulingActivity.SchedulingMode.CareTeamApptRequest.getValue());
        }

        // The provider's organization is attached only when this holds; otherwise handleIntent
        // substitutes an empty organization.
        if (SessionStore.hasH2GActions()) {
            PEOrganizationInfo peOrganizationInfo = provider.getPEOrganization();
            retVal.putExtra(SELF_SCHED_ORG_KEY,
                    new OrganizationInfo(peOrganizationInfo));
        }

        final ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter("prov", provider.getId()));
        retVal.putParcelableArrayListExtra(EXTRA_PARAM_KEY, params);
        return  retVal;
    }

    /**
     * Returns an intent that launches WebSchedulingActivity to schedule a procedure.
     * @param context The context that the intent will be called from.
     * @param rfvId The reason for visit identifier.
     * @param topic Reason for visit.
     * @return The intent to start the activity.
     */
    public static Intent createProcedureSchedulingIntent(Context context, final String rfvId, final String topic) {
        // No mode extra is put. Because the parameter list makes the extras non-null, getInt reads
        // 0, which maps to Scheduling.
        Intent retVal = new Intent(context, WebSchedulingActivity.class);

        final ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter("rfvId", rfvId));
        params.add(new Parameter("workflow", "procedure"));
        params.add(new Parameter("topic", topic));
        retVal.putParcelableArrayListExtra(EXTRA_PARAM_KEY, params);
        return retVal;
    }

    /**
     * Returns an intent that launches WebSchedulingActivity to reschedule an appointment.
     * @param context The context that the intent will be called from.
     * @param csn The appointment identifier.
     * @param orgInfo Organization info.
     * @return The intent to start the activity.
     */
    public static Intent createRescheduleIntent(Context context, final String csn,
                                                OrganizationInfo orgInfo) {
        Intent retVal = new Intent(context, WebSchedulingActivity.class);
        retVal.putExtra(SELF_SCHED_MODE_KEY, SchedulingMode.Reschedule.getValue());
        retVal.putExtra(SELF_SCHED_ORG_KEY, orgInfo);
        final ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter("csn", csn));
        retVal.putParcelableArrayListExtra(EXTRA_PARAM_KEY, params);
        return retVal;
    }

    /**
     * Returns an intent that launches WebSchedulingActivity to schedule a campaign.
     * @param context The context that the intent will be called from.
     * @param cardModel The campaign card model.
     * @return The intent to start the activity.
     */
    public static Intent createCampaignSchedulingIntent(Context context, CampaignCard cardModel) {
        Intent retVal = new Intent(context, WebSchedulingActivity.class);
        retVal.putExtra(SELF_SCHED_MODE_KEY, WebSchedulingActivity.SchedulingMode.CampaignsScheduling.getValue());

        final ArrayList<Parameter> params = new ArrayList<>();
        String workflow = cardModel.getSchedulingDetails().getWorkflow();
        if (!TextUtil.isEmpty(workflow)) {
            params.add(new Parameter("workflow", workflow));
        }

        String selectedRfvId = cardModel.getSchedulingDetails().getSelectedRfvId();
        // A preselected reason is sent together with rfvStep=hide.
        if(!StringUtils.isNullOrWhiteSpace(selectedRfvId)){
            params.add(new Parameter("selRfvId", selectedRfvId));
            params.add(new Parameter("rfvStep", "hide"));
        }
        params.add(new Parameter("campaignID", cardModel.getCampaignId()));
        retVal.putParcelableArrayListExtra(EXTRA_PARAM_KEY, params);
        return retVal;
    }

    /**
     * Does some initial setup for handling the intent.
     * @param intent The intent that was called to start this class.
     */
    @Override
    @SuppressWarnings( "ConstantConditions" )
    protected void handleIntent(Intent intent){

        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> params = new ArrayList<>();

        //Find the mode, organization, and parameters to sent with this workflow
        mode = WebSchedulingActivity.SchedulingMode.Scheduling;
        // With extras present but no mode key, getInt returns 0, which is Scheduling.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = WebSchedulingActivity.SchedulingMode.valueOf(getIntent().getExtras().getInt(WebSchedulingActivity.SELF_SCHED_MODE_KEY));
            organization = (OrganizationInfo) extras.getParcelable(WebSchedulingActivity.SELF_SCHED_ORG_KEY);

            // Unknown stops here, before a title is chosen or a workflow is loaded.
            if(mode == SchedulingMode.Unknown) {
                showServerError();
                return;
            }
        }
        // An intent without extras (the web scheduling tile and API) schedules with the user's own organization.
        if (organization == null){
            organization = new OrganizationInfo("", "", false);
        }

        // Find the title for the workflow
        if(mode == WebSchedulingActivity.SchedulingMode.Reschedule){
            pageTitle = getString(R.string.wp_futureappointment_rescheduletitle);
        } else if(mode == WebSchedulingActivity.SchedulingMode.OnDemandTelehealth){
            pageTitle = SpringboardFeature.QUICKSCHEDULE.getName(this);
        } else {
            pageTitle = SpringboardFeature.WEB_SCHEDULE_APPOINTMENT.getName(this);
        }

        // May be null for the default and ticket intents that carry no parameter list.
        params = intent.getParcelableArrayListExtra(EXTRA_PARAM_KEY);

        //Load the scheduling
        loadWorkflow(mode.getMode(), params, true, organization.getExternal(), organization.getId());
    }

    /**
     * Sets the title for this activity.
     */
    @Override
    protected void updateTitle(){
        setTitle(pageTitle);
    }

    /**
     * Takes a url and then performs based on that.
     * @param url A url loaded on the page.
     */
    @Override
    @SuppressWarnings( "ConstantConditions" )
    protected void handleUrl(String url){

        // Once the workflow is done, later URLs are ignored.
        if(!workflowDone) {
            Uri uri = Uri.parse(url);
            String workflowCompleteFlag = uri.getQueryParameter("workflowcomplete");
            String mode = uri.getQueryParameter("mode");
            String schedName = uri.getQueryParameter("scheduled");
            String apptList = uri.getQueryParameter("visitslist");
            String orgId = uri.getQueryParameter("xorgid");

            // Completion is either workflowcomplete=1 or a mode of visitdetails, case-insensitive.
            if ((workflowCompleteFlag != null && workflowCompleteFlag.equals("1")) || "visitdetails".equalsIgnoreCase(mode)) {
                ArrivalMonitor.setPromptSuppressed(false);
                //Refresh alerts
                AlertManager.getInstance().refresh(this, SessionStore.getCurrentAccount());

                //Show a success toast if this was not a reschedule
                if (this.mode != WebSchedulingActivity.SchedulingMode.Reschedule) {
                    String appts = uri.getQueryParameter("apptcount");
                    // Chooses the plural form, e.g. apptcount=3 selects the plural wording and a
                    // missing value counts as 1.
                    int numAppts = 1;
                    if (!StringUtils.isNullOrWhiteSpace(appts)) {
                        numAppts = Integer.valueOf(appts);
                    }

                    if ("apptmake".equalsIgnoreCase(mode)) {
                        Toast.makeText(this, getResources().getQuantityString(R.plurals.wp_appointment_direct_scheduled_success_message, numAppts), Toast.LENGTH_SHORT).show();
                    } else if(schedName == null && !"OnDemandTelehealth".equalsIgnoreCase(mode)) {
                        Toast.makeText(this, getResources().getQuantityString(R.plurals.wp_appointment_request_scheduled_success_message, numAppts), Toast.LENGTH_SHORT).show();
                    }

                }

                String csn = uri.getQueryParameter("eCSN");
                // An eCSN that is present but empty does not fall back to csn.
                if (csn == null) {
                    csn = uri.getQueryParameter("csn");
                }

                if (!TextUtil.isEmpty(csn) && !workflowHandled) {
                    // A reschedule returns the new csn to the caller under "eCSN" instead of
                    // opening details.
                    if (this.mode == WebSchedulingActivity.SchedulingMode.Reschedule) {
                        //Workflow is now complete
                        final Intent outgoingIntent = new Intent();
                        outgoingIntent.putExtra("eCSN", csn);
                        finishWithResult(true, outgoingIntent);
                    } else {
                        if (FutureAppointmentFragment.isEnabled()) {
                            // An organization is sent only when xorgid is present, and it is
                            // marked external.
                            OrganizationInfo oi = null;
                            if (!StringUtils.isNullOrWhiteSpace(orgId)) {
                                oi = new OrganizationInfo();
                                oi.setId(orgId);
                                oi.setExternal(true);
                            }
                            Intent intent = FutureAppointmentFragment.createIntentForCsn(this, csn, true, oi, null, true);
                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }

                        // visitdetails closes this screen after opening details; other completions
                        // stay with the loading state shown.
                        if ("visitdetails".equalsIgnoreCase(mode)) {
                            //Workflow is now complete
                            finish();
                        }

                        setLoading(true);
                    }

                    workflowHandled = true;
                } else {
                    // Reached when there is no csn or it was already handled; the appointment list
                    // opens only if visitslist is non-empty.
                    if (!TextUtil.isEmpty(apptList)) {
                        //Go to the appointments list
                        Intent intent = AppointmentListFragment.createIntent(this);
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }

                    setLoading(true);
                }

            }
        }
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
            if (!backPressedFlag.getAndSet(true)) {
                cancelRequested = true;
                cancelWorkflow();
            }
        }
    }

    @Override
    protected void cancelWorkflow(){
        // The listener is installed before the findElement script runs, so its result reaches this
        // listener. A missing calendar reloads the page; a found one clicks the last calendar
        // link, and the window closes if that click throws.
        webViewBridge.setElementListener(new WebViewBridge.ElementListener() {
            @Override
            public void onElementMissing() {
                reloadPage();
            }

            @Override
            public void onElementFound() {
                evaluateJavascript("javascript:(function(){" + calendarClickScript + "})()");
            }
        });
        // calendarLengthScript yields the element count, which findElement reports back through
        // the listener.
        evaluateJavascript( "javascript:(function(){Android.findElement(" + calendarLengthScript +");})()");
    }
}
