/*
 * Acts as one bridge object behind many component interfaces, letting outside components open this
 * library's screens and query its session without touching its classes directly. Most features
 * come as a pair: an access method that returns a ComponentAccessResult, and an intent or fragment
 * builder that runs that same check first and returns null unless the result is ACCESS_ALLOWED.
 * The access checks test in a fixed order: a missing patient context, patient or organization
 * gives NOT_AUTHENTICATED, then a missing security point gives MISSING_SECURITY, then a missing
 * server feature gives MISSING_SERVER_UPDATE. The remaining methods hand off to static helpers
 * such as SessionStore, LocaleUtil, CommunityUtils and CommunityDataManager, and the object keeps
 * no fields of its own.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationWebViewComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.community.CommunityDataManager;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.healthsummary.HealthIssuesFragment;
import epic.mychart.android.library.medications.DefaultMedicationsFragment;
import epic.mychart.android.library.medications.MedicationsWebViewFragment;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.SpringboardViewBuilder;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.todo.EducationWebViewActivity;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;

import java.util.ArrayList;
import java.util.Locale;

public class MyChartRefComponentAPI implements IAppointmentComponentAPI, IEducationWebViewComponentAPI,
        IH2GManageMyAccountComponentAPI, IHealthSummaryBridgingComponentAPI, IMedicationsBridgingComponentAPI,
        IMessageComponentAPI, IMyChartRefComponentAPI, IQuestionnairesComponentAPI, ITestResultDetailComponentAPI,
        ITrackMyHealthComponentAPI {

    @Override
    public boolean isArabicLocale() {
        // Reads the locale state through LocaleUtil on each call, so the answer follows any locale
        // change made after this object was created.
        return LocaleUtil.isArabicLocale();
    }

    @Override
    public Locale getFormatterLocale() {
        return LocaleUtil.getFormatterLocale();
    }

    @Override
    public void invalidateAlertsForPatient(Context context) {
        // The alerts cleared are those of the patient SessionStore currently holds, not one passed
        // in, so the session's current patient must already be the one whose alerts changed.
        AlertManager.getInstance().invalidateAlerts(context, SessionStore.getCurrentPatient());
    }

    @Override
    public View getProviderDetailedView(Context context, String providerId, String providerName,
                                        String specialty, String department, String address,
                                        boolean canReceiveEmail, boolean canReceiveFax, boolean canReceivePageboy,
                                        boolean canReceiveText, String phone, boolean isEnabled, String image, String providerJson) {
        // Packs the loose provider fields into a Provider, in the same order as its constructor
        // takes them, and returns the built view; no access check guards this method.
        return new SpringboardViewBuilder(context,
                new Provider(providerId, providerName, specialty, department, address,
                        canReceiveEmail, canReceiveFax, canReceivePageboy,
                        canReceiveText, phone, isEnabled, image, providerJson), false, false).build();
    }

    @Override
    public ComponentAccessResult hasAccessForHealthAdvisoryActivity(@Nullable PatientContext patientContext) {
        // This first test opens every patient-based access check; it lets the later steps call
        // getPatient() and getOrganization() without null guards.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Security is tested before the server feature, so a patient who lacks both the security
        // point and the feature gets MISSING_SECURITY, not MISSING_SERVER_UPDATE.
        if (!patientContext.getPatient().hasSecurityPoint("HEALTHREMINDERS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MARK_HMTOPIC_COMPLETE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent getHealthAdvisoryActivityIntent(@Nullable PatientContext patientContext, Context context,
                                                  String url, String topicId, String coverId, String serviceLine) {
        // Both health advisory builders share this check. Example: a patient with HEALTHREMINDERS
        // on a server without MARK_HMTOPIC_COMPLETE gets MISSING_SERVER_UPDATE here, so the method
        // returns null.
        if (hasAccessForHealthAdvisoryActivity(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return HealthAdvisoryMarkCompleteActivity.makeIntent(context, url, topicId, coverId, serviceLine);
    }

    @Override
    public Intent getHealthAdvisoryScheduleAppointmentActivityIntent(@Nullable PatientContext patientContext,
                                                                     Context context, String url, String serviceLine) {
        if (hasAccessForHealthAdvisoryActivity(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The gate for this scheduling intent is the health advisory check above, not
        // hasAccessForWebScheduling.
        return WebSchedulingActivity.createProcedureSchedulingIntent(context, url, serviceLine);
    }

    @Override
    public ComponentAccessResult hasAccessForTrackMyHealthActivity(@Nullable PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Track My Health needs the PTENTDFLSH security point and, after that, the
        // PATIENT_ENTERED_FLOWSHEETS server feature.
        if (!patientContext.getPatient().hasSecurityPoint("PTENTDFLSH")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ENTERED_FLOWSHEETS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent getTrackMyHealthActivityIntent(@Nullable PatientContext patientContext, Context context) {
        if (hasAccessForTrackMyHealthActivity(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return TrackMyHealthActivity.makeIntent(context);
    }

    @Override
    public ComponentAccessResult hasAccessForEcheckinActivity(@Nullable PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // E-check-in has no server-feature step, so it can only return NOT_AUTHENTICATED,
        // MISSING_SECURITY or ACCESS_ALLOWED.
        if (!patientContext.getPatient().hasSecurityPoint("ECHECKIN")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent getEcheckinActivityIntent(@Nullable PatientContext patientContext, Context context, String appointmentCsn) {
        if (hasAccessForEcheckinActivity(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The organization info handed to the check-in intent is built new here; nothing from
        // patientContext's organization is passed on.
        return WebCheckInOnlineActivity.buildCheckInIntent(context, appointmentCsn, new OrganizationInfo(false),
                null, false, null);
    }

    @Override
    public ComponentAccessResult hasAccessForFutureAppointmentActivity(@Nullable PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Future appointment details need only the APPTDETAILS security point beyond
        // authentication.
        if (!patientContext.getPatient().hasSecurityPoint("APPTDETAILS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent getFutureAppointmentActivityIntent(@Nullable PatientContext patientContext, Context context,
                                                     String appointmentCsn, String organizationId) {
        if (hasAccessForFutureAppointmentActivity(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The caller's organization id is copied into a new OrganizationInfo that is marked not
        // external before the intent is built from the appointment CSN.
        OrganizationInfo organizationInfo = new OrganizationInfo();
        organizationInfo.setId(organizationId);
        organizationInfo.setExternal(false);
        return FutureAppointmentFragment.createIntentForCsn(context, appointmentCsn, false, organizationInfo, null, false);
    }

    @Override
    public ComponentAccessResult hasAccessForWebScheduling() {
        // This check takes no patient context and only asks AppointmentRequests, so it never
        // returns NOT_AUTHENTICATED; when web scheduling is off it reports MISSING_SECURITY.
        if (!AppointmentRequests.isWebSchedulingEnabled()) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent getCareTeamSchedulingIntent(Context context, IAppointmentProvider provider) {
        if (hasAccessForWebScheduling() != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return WebSchedulingActivity.createCareTeamSchedulingIntent(context, provider);
    }

    @Override
    public ComponentAccessResult hasAccessForQuestionnaireActivity(@Nullable PatientContext patientContext) {
        // Questionnaires, education and messages all need only an authenticated patient context
        // with a patient and an organization; none of them tests a security point.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent getPatientAssignedQuestionnaireActivityIntent(@Nullable PatientContext patientContext, Context context,
                                                                String questionnaireId, String questionnaireName,
                                                                String questionnaireUrl) {
        if (hasAccessForQuestionnaireActivity(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return PatientAssignedQuestionnaireWebViewActivity.makeIntent(context, questionnaireId, questionnaireName, questionnaireUrl);
    }

    @Override
    public ComponentAccessResult hasAccessForEducationActivity(@Nullable PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent getEducationActivityIntent(@Nullable PatientContext patientContext, Context context,
                                             String materialToken, String materialName, String page, String activity) {
        if (hasAccessForEducationActivity(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return EducationWebViewActivity.makeIntent(context, materialToken, materialName, page, activity);
    }

    @Override
    public ComponentAccessResult hasAccessForMessageActivity(@Nullable PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent getMessageActivityIntent(@Nullable PatientContext patientContext, Context context,
                                            String providerId, String providerName, String specialty, String department,
                                            String address, boolean canReceiveEmail, boolean canReceiveFax,
                                            boolean canReceivePageboy, boolean canReceiveText, String phone,
                                            boolean isEnabled, String image, String providerJson) {
        if (hasAccessForMessageActivity(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // This overload builds a Provider from loose fields, the same way getProviderDetailedView
        // does; the overload below passes an IMessageProvider through unchanged.
        return ComposeActivity.makeIntent(context, new Provider(providerId, providerName,
                specialty, department, address, canReceiveEmail,
                canReceiveFax, canReceivePageboy, canReceiveText,
                phone, isEnabled, image, providerJson));
    }

    @Override
    public Intent getMessageActivityIntent(@Nullable PatientContext patientContext, Context context,
                                           IMessageProvider provider) {
        if (hasAccessForMessageActivity(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return ComposeActivity.makeIntent(context, provider);
    }

    @Override
    public ComponentAccessResult hasAccessToTestResultDetails(@Nullable PatientContext patientContext,
                                                              @Nullable IOrganizationInfo organizationInfo) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // A missing LABDETAILS security point is excused only when the organization's link type
        // equals the Dxr value. Cases: point present gives ACCESS_ALLOWED whatever the
        // organization; point absent and organizationInfo null gives MISSING_SECURITY; point
        // absent and Dxr gives ACCESS_ALLOWED; point absent with any other link type gives
        // MISSING_SECURITY.
        if (!patientContext.getPatient().hasSecurityPoint("LABDETAILS")) {
            if (organizationInfo == null || organizationInfo.getOrganizationLinkType() != PEOrganizationInfo.OrganizationLinkType.Dxr.getValue()) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Intent getTestResultDetailIntent(@Nullable final PatientContext patientContext, Context context,
                                            String testResultId, String testResultName,
                                            IOrganizationInfo organizationInfo, String testResultExternalId) {
        if (hasAccessToTestResultDetails(patientContext, organizationInfo) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The same Dxr comparison as the access check, so a call allowed without LABDETAILS always
        // reaches here with isExternalResult true.
        boolean isExternalResult = ((organizationInfo != null) && organizationInfo.getOrganizationLinkType() ==
                PEOrganizationInfo.OrganizationLinkType.Dxr.getValue());
        // patientContext and its patient are non-null here because the access check passed; the
        // cast needs the patient to implement IPEPatientIndex, or a ClassCastException is thrown.
        final Intent intent = TestResultDetailActivity.makeIntent(context,
                ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex(),
                testResultId, testResultExternalId, isExternalResult);
        intent.putExtra("patientContext", patientContext);
        if(intent != null) {
         intent.putExtra("id", testResultId);
         // The organization is wrapped in a new OrganizationInfo built from organizationInfo, or
         // an empty OrganizationInfo when none was given.
         intent.putExtra("fromOrganization", organizationInfo != null ? new OrganizationInfo(organizationInfo) : new OrganizationInfo());
         intent.putExtra("testResultName", testResultName);
     }
        return intent;
    }

    @Override
    public Fragment getHealthIssuesFragment(final Context context) {
        // Builds the fragment by class name through Fragment.instantiate; no access check is made.
        return HealthIssuesFragment.instantiate(context, HealthIssuesFragment.class.getName());
    }

    @Override
    public Fragment getMedicationsFragment(@Nullable final Context context) {
        // Three outcomes: with the medications flag and the web app enabled, a web view fragment;
        // with the flag but no web app, a plain Fragment; without the flag, the default
        // medications fragment.
        if (SessionStore.hasMoMedications()) {
            if (SessionStore.isWebAppEnabled()) {
                // Both contexts are looked up by the SessionStore server and user; the second one
                // also names the account found at the local user index.
                UserContext contextToLoad = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser());
                PatientContext currentContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(),
                        SessionStore.getAccount(SessionStore.getLocalUserIndex()));

                // An empty list is passed, so the web view gets no extra parameters.
                final ArrayList<Parameter> extraParameters = new ArrayList<>();
                final MedicationsWebViewFragment webViewFragment = MedicationsWebViewFragment.newInstance(currentContext,
                        contextToLoad, extraParameters);
                return webViewFragment;
            } else {
                return new Fragment();
            }
        } else {
            return DefaultMedicationsFragment.newInstance();
        }
    }

    @Override
    public Intent getCommunityRefreshActivityIntent(@Nullable PatientContext patientContext, @Nullable Context context,
                                                IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        // This method returns no ComponentAccessResult: it gives null when not authenticated and
        // tests no security point or feature.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return null;
        }
        // A null updateContext falls back to MANAGEMYACCOUNT, so callers may leave the update
        // context out.
        Intent intent = CommunityUtils.getManageAccountsIntent(context,
                (updateContext == null) ? CommunityUpdateContext.MANAGEMYACCOUNT : updateContext);
        return intent;
    }

    @Override
    public void setFeatureIsCurrentlyCheckingStatus(String featureName) {
        // Hands the feature name to the shared CommunityDataManager instance, so every caller
        // records into the same manager.
        CommunityDataManager.getInstance().setFeatureIsCurrentlyCheckingStatus(featureName);
    }

    @Override
    public void launchCommunityLoadingStatusRequest(Context context) {
        // Calls a static method, so no CommunityDataManager instance is fetched first.
        CommunityDataManager.launchLoadingStatusRequest(context);
    }

    @Override
    public boolean canAsynLoadingExternalData() {
        // Reports CommunityUtils.isAsyncLoading() as it stands at the time of the call.
        return CommunityUtils.isAsyncLoading();
    }

    @Override
    public boolean shouldDisableOutpatientMeds() {
        return SessionStore.isMedicationsAccessibleNonProxy();
    }
}
