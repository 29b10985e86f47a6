/*
 * Shows the after visit summary of one past visit: as one embedded PDF, as a summary fragment, or
 * by handing off to the web-view activity. The intent carries an appointment ID and an
 * organization. When the intent is flagged as a CSN, prepareData first pages through the
 * past-visit list in loadDatOfCsn to swap the CSN for the visit's DAT and organization, then calls
 * prepareData again to load the details. The loaded details go into pastAppointment, and
 * onDataLoaded chooses the display path, marks the summary as viewed and refreshes alerts. Every
 * fragment goes into avs_pdf_content, so onCreate removes any restored fragment before a new one
 * can be added.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppConstants;
import epic.mychart.android.library.utilities.Base64Codec;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The type Appointment after visit summary activity.
 */
public class AppointmentAfterVisitSummaryActivity extends TitledMyChartActivity implements PastAppointmentFragment.AvsPdfClickListener {
    /**
     * These views are set in setupViews. onDataLoaded hides the loading view and shows the warning
     * message only on the single-PDF path.
     */
    View loadingView;
    View rootView;
    TextView warningMessageView;


    /**
     * Holds the loaded visit. It stays null until the details request succeeds, and onDataLoaded
     * does nothing while it is null. When set, saveState saves its ID and organization in place of
     * the intent's extras.
     */
    PastAppointment pastAppointment;
    /**
     * This ID and organization are what the details request uses. For a CSN launch, loadDatOfCsn
     * overwrites both with the matched visit's DAT and primary organization.
     */
    OrganizationInfo organizationInfo;
    String appointmentId;

    /**
     * contentLoaded is set at the end of onDataLoaded and returned by isLoading. appointmentLoaded
     * is set once the details arrive and is returned by hasData.
     */
    boolean contentLoaded;
    boolean appointmentLoaded;
    /** The CSN whose DAT is looked up before the summary is loaded, or null. */
    String visitCsn;

    /**
     * Each fragment is added to avs_pdf_content at most once per activity instance. The null
     * checks in onDataLoaded depend on these fields staying set after the add.
     */
    PastAppointmentFragment avsSummaryFragment;
    AvsPdfFragment avsPdfFragment;

    /**
     * Make avs intent intent
     *
     * @param context     the context
     * @param appointment the appointment
     * @return the intent
     */
    public static Intent makeAvsIntent(Context context, String appointment) {
        // A new organization marked not external gives makeAvsIntentForOrg nothing to bypass with,
        // so the intent is built only if the session has the VISITSUMMARY feature, and otherwise
        // this returns null.
        OrganizationInfo organizationInfo = new OrganizationInfo();
        organizationInfo.setExternalFromString("false");
        return makeAvsIntentForOrg(context, appointment, organizationInfo);
    }

    /**
     * Makes an intent for the summary of the visit with the CSN. The screen first looks the visit
     * up in the past-visit list for its DAT, which the summary request names it by.
     *
     * @return the intent, or null as {@link #makeAvsIntent} gives it
     */
    public static Intent makeAvsIntentForCsn(Context context, String csn) {
        Intent intent = makeAvsIntent(context, csn);
        if (intent != null) {
            // The CSN travels in the ordinary appointment extra, and this flag tells onCreate to
            // treat that value as a CSN and not as an ID for the details request.
            intent.putExtra("epic.mychart.android.library.appointments$AppointmentIsCsn", true);
        }
        return intent;
    }

    /**
     * Make avs intent for org intent.
     *
     * @param context      the context
     * @param appointment  the appointment
     * @param organization the organization
     * @return the intent, returns null if the feature is not available and the organization is not external
     */
    public static Intent makeAvsIntentForOrg(Context context, String appointment, OrganizationInfo organization) {
        // An external organization skips the feature check. With a null or non-external
        // organization, the VISITSUMMARY feature alone decides. For example, an external
        // organization on a server without VISITSUMMARY still gets an intent.
        if ((organization != null && organization.getExternal()) || SessionStore.hasFeature("VISITSUMMARY")) {
            Intent intent = new Intent(context, AppointmentAfterVisitSummaryActivity.class);
            intent.putExtra("epic.mychart.android.library.appointments$Appointment", appointment);
            intent.putExtra("epic.mychart.android.library.appointments$AppointmentOrg", organization);
            return intent;
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            appointmentId = getIntent().getStringExtra("epic.mychart.android.library.appointments$Appointment");
            organizationInfo = getIntent().getParcelableExtra("epic.mychart.android.library.appointments$AppointmentOrg");
            // With the flag set, the ID is a CSN that must be resolved before any details request
            // is sent.
            if (getIntent().getBooleanExtra("epic.mychart.android.library.appointments$AppointmentIsCsn", false)) {
                visitCsn = appointmentId;
            }
        } else {
            // On recreation, the ID and organization come from saved state, which saveState may
            // have replaced with the loaded visit's values.
            appointmentId = savedInstanceState.getString("epic.mychart.android.library.appointments$Appointment");
            organizationInfo = savedInstanceState.getParcelable("epic.mychart.android.library.appointments$AppointmentOrg");
            // visitCsn is restored only while the saved ID still equals the intent's CSN. Once the
            // details have loaded, saveState writes the resolved DAT, so the two values differ and
            // the lookup is not repeated. If the activity is recreated before loading, the
            // intent's CSN was saved, so the lookup runs again.
            if (getIntent().getBooleanExtra("epic.mychart.android.library.appointments$AppointmentIsCsn", false)
                    && appointmentId != null
                    && appointmentId.equals(getIntent().getStringExtra("epic.mychart.android.library.appointments$Appointment"))) {
                visitCsn = appointmentId;
            }
        }

        // finish() does not stop the rest of onCreate. prepareData also returns early on a null ID so
        // that no request is sent.
        if (appointmentId == null) {
            finish();
        }

        // After recreation the fragment manager may restore an old fragment into avs_pdf_content
        // while the fragment fields start out null. Removing it here keeps onDataLoaded from
        // stacking a second fragment in the same container.
        removeAvsFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_apt_avs_activity;
    }

    @Override
    protected void setupViews() {
        String title = getResources().getString(R.string.wp_after_visit_summary);
        setTitle(title);
        rootView = findViewById(R.id.wp_root);
        // The server color is the background until the single-PDF path in onDataLoaded makes it
        // transparent.
        rootView.setBackgroundColor(SessionStore.getServerColor6());
        loadingView = findViewById(R.id.wp_appointment_loading);
        warningMessageView = (TextView) findViewById(R.id.wp_avs_warning_message);
    }

    private void removeAvsFragment() {
        Fragment cachedFragment = getSupportFragmentManager().findFragmentById(R.id.avs_pdf_content);

        //If the previous fragment exists and the activity has not been destroyed, remove the fragment
        if (cachedFragment != null && !isDestroyed()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(cachedFragment);
            transaction.commit();
            // The removal is run right away so the container is already empty when onDataLoaded
            // adds a fragment.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    protected void loadState(Bundle savedInstanceState) {
        // Reads the same two saved keys that onCreate reads in its restore branch.
        appointmentId = savedInstanceState.getString("epic.mychart.android.library.appointments$Appointment");
        organizationInfo = savedInstanceState.getParcelable("epic.mychart.android.library.appointments$AppointmentOrg");
    }

    @Override
    protected void saveState(Bundle outState) {
        // Saving the loaded visit's ID makes a recreated activity request the details by the
        // resolved ID rather than the launch CSN. Before anything has loaded, the intent's
        // original extras are saved unchanged.
        if (pastAppointment != null) {
            outState.putString("epic.mychart.android.library.appointments$Appointment", pastAppointment.getAppointmentId());
            outState.putParcelable("epic.mychart.android.library.appointments$AppointmentOrg", pastAppointment.getOrganization());
        } else {
            outState.putString("epic.mychart.android.library.appointments$Appointment", getIntent().getStringExtra("epic.mychart.android.library.appointments$Appointment"));
            outState.putParcelable("epic.mychart.android.library.appointments$AppointmentOrg", getIntent().getParcelableExtra("epic.mychart.android.library.appointments$AppointmentOrg"));
        }

    }

    @Override
    protected void prepareData() {
        if (appointmentId == null) {
            return;
        }
        // A pending CSN is resolved first. loadDatOfCsn clears visitCsn and calls prepareData
        // again, and that second call takes the details path below.
        if (visitCsn != null) {
            loadDatOfCsn(null);
            return;
        }
        // These captured copies let the callback use the ID and organization the request was sent
        // with, even if the fields change before it returns.
        final String finalAppointmentId = appointmentId;
        final OrganizationInfo org = organizationInfo;

        AppointmentRequests.loadPastAppointmentDetails(appointmentId, organizationInfo, new AppointmentRequests.PastAppointmentCallback() {
            @Override
            public void onPastAppointmentLoaded(PastAppointment pastAppointment) {
                // For an external organization, a result with neither an encounter ID nor an
                // appointment ID has nothing to show. The alert is shown with
                // finishActivityOnDismiss set to true, and the result is not stored.
                if (org != null && org.getExternal()
                        && (StringUtils.isNullOrWhiteSpace(pastAppointment.getEncounterId())
                            && StringUtils.isNullOrWhiteSpace(pastAppointment.getAppointmentId()))) {
                    showDetailsUnavailableAlert(org, true);
                    return;
                }

                // The requested ID is written onto the result, and the flag marks the result as an
                // after visit summary for the fragment and for the web-view intent.
                pastAppointment.setAppointmentId(finalAppointmentId);
                pastAppointment.setIsAfterVisitSummary(true);
                AppointmentAfterVisitSummaryActivity.this.pastAppointment = pastAppointment;
                AppointmentAfterVisitSummaryActivity.this.pastAppointment.setOrganization(org);
                appointmentLoaded = true;

                onDataLoaded();
            }

            @Override
            public void onError(ServiceResponse error) {
                handleError(error, true);
            }
        });
    }


    /**
     * Reads the past-visit list page by page until the visit with visitCsn shows, then loads its
     * summary by its DAT and organization. A visit that is in no page cannot be shown.
     *
     * @param trackers Where the previous page ended; null for the first page.
     */
    private void loadDatOfCsn(List<IncrementalLoadingTracker> trackers) {
        AppointmentRequests.loadPastAppointments(trackers, new AppointmentRequests.PastAppointmentsCallback() {
            @Override
            public void onPastAppointmentsLoaded(@NonNull List<Appointment> appointments, @NonNull List<IncrementalLoadingTracker> nextTrackers,
                                                 @NonNull List<OrganizationInfo> organizations, boolean hasMoreItems) {
                // Visits are matched by contact serial number. The first match on the page is used
                // and the rest of the page is ignored.
                for (Appointment appointment : appointments) {
                    if (visitCsn.equals(appointment.getContactSerialNumber())) {
                        appointmentId = appointment.getDateText();
                        organizationInfo = appointment.getPrimaryOrganizationInfo();
                        // Clearing visitCsn before calling prepareData stops prepareData from
                        // calling loadDatOfCsn again. Without it, the lookup would loop.
                        visitCsn = null;
                        prepareData();
                        return;
                    }
                }
                // If any tracker still reports unloaded data, the next page is requested with the
                // new trackers. When every tracker is loaded, or the list is empty, the visit is
                // in no page. For example, a CSN that is absent from three pages leads to three
                // requests and then the alert.
                for (IncrementalLoadingTracker tracker : nextTrackers) {
                    if (!tracker.isLoaded()) {
                        loadDatOfCsn(nextTrackers);
                        return;
                    }
                }
                // No match replaced organizationInfo, so the alert names the organization from the
                // launch intent.
                showDetailsUnavailableAlert(organizationInfo, true);
            }

            @Override
            public void onError(ServiceResponse error) {
                handleError(error, true);
            }
        });
    }

    @Override
    protected void onDataLoaded() {
        // Nothing is drawn until prepareData has stored a visit.
        if (pastAppointment == null) {
            return;
        }

        // This runs on every call with a loaded visit, including the web-view handoff.
        markAvsAsViewed();
        loadingView.setVisibility(View.GONE);
        // A null or empty PDF list gives false. One PDF is embedded directly. Two or more fall
        // through to the summary fragment. For example, with three PDFs both hasAvsPdfs and the
        // !hasAvsPdfs web-view test rule out the other paths, so the summary fragment is used.
        boolean hasAvsPdfs = pastAppointment.getAvsPdfs() != null && pastAppointment.getAvsPdfs().size() > 0;
        //The pdf AVS can only be directly shown if only contains one pdf.
        boolean showPdfOnly = hasAvsPdfs && pastAppointment.getAvsPdfs().size() == 1;

        if (showPdfOnly) {
            // The null check keeps repeated onDataLoaded calls from adding the fragment twice.
            // commitAllowingStateLoss lets the commit go through if state was already saved, and
            // executePendingTransactions attaches the fragment right away.
            if (avsPdfFragment == null && !isDestroyed()) {
                avsPdfFragment = AvsPdfFragment.newInstance(pastAppointment.getAvsPdfs().get(0));
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.avs_pdf_content, avsPdfFragment);
                transaction.commitAllowingStateLoss();

                getSupportFragmentManager().executePendingTransactions();
            }
            // The warning header and the PDF's file name as the title are set only on this path.
            warningMessageView.setText(PatientContext2.getInstructionText(this, PatientContext2.InstructionType.AvsPdfWarningHeader));
            warningMessageView.setVisibility(View.VISIBLE);
            setTitle(pastAppointment.getAvsPdfs().get(0).getFileName());
            rootView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // Without pdfs, check if we need to show the Avs in a web view instead.
            boolean showAvsWebView = !hasAvsPdfs && pastAppointment.hasWebAvs() &&
                    SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.MO_HAPPYTOGETHER);
            // This path hands off to the web-view activity and finishes this one, so no fragment
            // is added.
            if (showAvsWebView) {
                startActivity(AppointmentAvsWebViewActivity.createAvsIntent(this,
                        pastAppointment.getEncounterId(),
                        organizationInfo,
                        pastAppointment.isHospitalAdmission(),
                        pastAppointment.isAfterVisitSummary()));
                finish();
            } else {
                if (avsSummaryFragment == null && !isDestroyed()) {
                    avsSummaryFragment = PastAppointmentFragment.newInstance(pastAppointment);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.avs_pdf_content, avsSummaryFragment);
                    transaction.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        }
        // The flag is set on every path that gets past the null check, including after finish on
        // the web-view path.
        contentLoaded = true;
    }


    @Override
    protected boolean isLoading() {
        return contentLoaded;
    }

    @Override
    protected boolean hasData() {
        return appointmentLoaded;
    }

    @Override
    public void onPdfClicked(int position) {
        // position indexes into the loaded visit's PDF list, and the click arrives through
        // PastAppointmentFragment.AvsPdfClickListener.
        startActivity(AppointmentAvsPdfActivity.makeAvsPdfIntent(this, pastAppointment.getAvsPdfs().get(position)));
    }

    @Override
    protected boolean accepts(Object response) {
        return false;
    }

    /**
     * Returns no retained object, so a recreated activity rebuilds from saveState and sends a new
     * request.
     */
    @Override
    protected Object getRetainedData() {
        return null;
    }

    private void showDetailsUnavailableAlert(OrganizationInfo org, boolean finishActivityOnDismiss) {
        // The first branch covers a user with patient access at local user index 0; any other user
        // gets the proxy messages. Each branch chooses its message by whether the organization has
        // a non-blank name, so four messages are possible.
        boolean user = SessionStore.getUser().hasPatientAccess();
        int currentUserIndex = SessionStore.getLocalUserIndex();
        if (user && (currentUserIndex == 0)) {//no proxy
            if (org == null || StringUtils.isNullOrWhiteSpace(org.getName())) {
                showDialog(getString(R.string.wp_alert_message_appt_details_not_available),
                        getString(R.string.wp_alert_title_details_not_available),
                        finishActivityOnDismiss,
                        false);
            } else {
                String message = getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_org, org.getName());
                String title = getBaseContext().getString(R.string.wp_alert_title_details_not_available);
                showDialog(message, title, finishActivityOnDismiss, false);
            }
        } else {//proxying
            if (org == null || StringUtils.isNullOrWhiteSpace(org.getName())) {
                showDialog(getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_proxy),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available),
                        finishActivityOnDismiss,
                        false);
            } else {
                // In the proxy message, the organization name comes first and the current
                // account's nickname second.
                String message = getBaseContext().getString(R.string.wp_alert_message_appt_details_not_available_org_proxy,
                        org.getName(),
                        SessionStore.getCurrentAccount().getNickname());
                String title = getBaseContext().getString(R.string.wp_alert_title_details_not_available);
                showDialog(message, title, finishActivityOnDismiss, false);
            }
        }
    }

    /**
     * Records that the AVS of this appointment has been viewed and updates the alerts.
     */
    private void markAvsAsViewed() {
        // Viewing is recorded locally only when the session lacks the RECENT_ENCOUNTER_ALERT
        // feature, but alerts are refreshed in either case.
        if (!SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.RECENT_ENCOUNTER_ALERT)) {
            // The key joins the server identifier, the user account ID and the current account ID,
            // so each account on each server keeps its own set of viewed IDs.
            String key = SessionStore.getServer().getIdentifier() + "-" +
                    SessionStore.getUserAccountId() + "-" +
                    SessionStore.getCurrentAccount().getAccountId() +
                    "-AVS_Alert_Viewed";

            String encodedKey = Base64Codec.encode(key, AppConstants.encodedConfigKey);
            Set<String> currentAppointmentViewedIds = PreferenceStore.getStringSet(encodedKey);
            // Adding to a copy leaves the set returned by PreferenceStore unmodified, and the copy
            // is then written back under the same key.
            Set<String> currentAppointmentViewedIdsCopy = new HashSet<>(currentAppointmentViewedIds);
            String id = appointmentId;
            // An external visit is stored as ID, dash, organization ID. For example, ID A with
            // organization 7 is stored as "A-7", so equal IDs from different organizations stay
            // distinct.
            if (organizationInfo != null && organizationInfo.getExternal()) {
                id = appointmentId + "-" + organizationInfo.getId(); // check for external encounter id
            }
            currentAppointmentViewedIdsCopy.add(id);
            PreferenceStore.putStringSet(encodedKey, currentAppointmentViewedIdsCopy);
        }
        // Alerts for the current account are refreshed after each view so that any AVS alert
        // reflects it.
        AlertManager.getInstance().refreshAlerts(this, SessionStore.getCurrentAccount());
    }
}
