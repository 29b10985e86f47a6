/*
 * Describes every springboard tile, plus several screens that are never tiles, as enum constants.
 * Each constant supplies the activity class or component intent to open, its security point names,
 * a default title and icon, the alert types that feed its badge, and a key used for server
 * customization. Availability is checked in two stages: isServerSupported tests session-wide
 * server and app flags, and isFeatureEnabled combines that with isSecurityEnabled. By default,
 * isSecurityEnabled passes when the account holds any listed security point, or when the list is
 * empty. The static helpers filter sets of constants through these checks, give a fixed display
 * order and map customization keys back to constants. Custom titles and downloaded icons are kept
 * as static per-constant state until resetAllFeatures clears them.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentListFragment;
import epic.mychart.android.library.appointments.Models.SchedulingMode;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.billing.BillingActivity;
import epic.mychart.android.library.billing.BillingHelper;
import epic.mychart.android.library.billing.WebBillingSummaryActivity;
import epic.mychart.android.library.billing.WebPatientEstimatesActivity;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.documentcenter.WebDocumentCenterActivity;
import epic.mychart.android.library.evisit.EVisitWebViewActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity;
import epic.mychart.android.library.healthsummary.HealthSummaryActivity;
import epic.mychart.android.library.insurance.InsuranceActivity;
import epic.mychart.android.library.letters.WebLettersActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.onmyway.WebOnMyWayActivity;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.questionnaires.WebQuestionnairesActivity;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.symptomchecker.SymptomCheckerWebViewActivity;
import epic.mychart.android.library.telemedicine.TelemedicineHelper;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;
import epic.mychart.android.library.utilities.CommunityUtils;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An enum class that describes all of the different "Features" from the server that the app can display.
 */
public enum SpringboardFeature {
    /**
     * Test results tile. It opens through a component fragment hosted in ComponentActivity rather
     * than through its own activity, so isComponentFeature returns true and getComponentIntent
     * builds the intent.
     */
    TEST_RESULTS_LIST {
        // Custom title given by setName. Enum constants are process-wide singletons, so the value
        // persists until setName or resetAllFeatures replaces it.
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("LABS");
        }

        // A custom name that is not null or whitespace wins. Otherwise the title falls back to the
        // session's instruction text for test results, so a null from resetAllFeatures restores
        // the default.
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.TestResultsTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        // The base makeBadgeNum sums the counts stored under these three type strings. For
        // example, NEW_LABS 2 and NEW_OUTPATIENT_LAB 1 give a badge of 3.
        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_LABS, AlertType.NEW_INPATIENT_LAB, AlertType.NEW_OUTPATIENT_LAB};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_testresults);
        }

         // A tile is appended only when the set of enabled features passed in contains this
         // constant. The set's contents, not this method, decide server support and security.
         @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayTiles, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledTypes) {
            if (enabledTypes.contains(this)) {
                displayTiles.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        // Asks the component provider for the test results API. When no such component is
        // registered, this returns null instead of an intent, so callers must handle a null
        // result.
        @Nullable
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            ITestResultsComponentAPI testResultsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (testResultsComponentAPI != null) {
                return ComponentActivity.createIntent(context, testResultsComponentAPI.getTestResultsFragment(patientContext));
            }
            return null;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Always supported by the server, so whether this tile is enabled rests on the LABS
        // security point alone.
        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public String customizeFeatureString() {
            return "testresults";
        }

        // False means isSecurityEnabled checks the patient passed in, not the session's current
        // patient.
        @Override
        boolean checkUserSecurity() {
            return false;
        }

        // Non-null descriptor, so isFeatureFiltered hides this feature when the restricted native
        // activity list contains this string.
        @Override
        public String getActivityDescriptor() {
            return "WB_RESULTS";
        }
    },
    /**
     * Messages tile, opened natively in MessagesActivity. Its badge is the plain NEW_MESSAGE count
     * from the base makeBadgeNum.
     */
    MESSAGES_LIST {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // When the server reports the sent-messages feature, OUTBOX is added. Because the base
            // security check passes on any one point, an account holding only OUTBOX then
            // qualifies, which it would not without that feature.
            if (SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.SENT_MESSAGES)) {
                return getSecurityPoints("INBOX", "OUTBOX");
            }
            return getSecurityPoints("INBOX");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.MessagesTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_MESSAGE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_messages);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public String customizeFeatureString() {
            return "messages";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Appointments tile, opened through AppointmentListFragment's intent factory. It has the most
     * involved badge logic of all the constants, mixing counts with a -1 marker.
     */
    APPOINTMENTS_LIST {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Holding any one of these three points grants access to the tile.
            return getSecurityPoints("RECENTAPPTS", "RECENTVISITS", "APPTREVIEW");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.AppointmentsTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.UPCOMING_APPOINTMENT, AlertType.RECENT_ENCOUNTER};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                // A fast pass offer marks the upcoming appointments alert as "pending"
                if (alertsList.containsKey(AlertType.FAST_PASS_OFFER.getTypeString())) {
                    // The map belongs to the caller, so this -1 entry stays in it after the call,
                    // and anything later reading the same map sees the upcoming appointment count
                    // replaced by the marker.
                    alertsList.put(AlertType.UPCOMING_APPOINTMENT.getTypeString(), -1);
                }
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        // Badge precedence: a fast pass offer gives -1, then a scheduling ticket in web scheduling
        // mode gives -1, and otherwise recent encounters are added to either upcoming appointments
        // or telemedicine visits.
        @Override
        public int makeBadgeNum(Map<String, Integer> alertsList) {
            // Checked first, so a fast pass offer forces -1 whatever counts are present.
            if (alertsList.containsKey(AlertType.FAST_PASS_OFFER.getTypeString())) {
                return -1;
            } else if (alertsList.containsKey(AlertType.SCHEDULING_TICKET.getTypeString())
                    && AppointmentRequests.getSchedulingMode() == SchedulingMode.WEB) {
                // A scheduling ticket only yields the marker in web scheduling mode. In any other
                // mode, control falls through to the numeric counting below.
                return -1;
            } else {
                // The recent encounter count defaults to 0 and is added to whichever of the
                // upcoming or telemedicine counts is found below.
                int recentAlertsNumber = 0;
                if (alertsList.containsKey(AlertType.RECENT_ENCOUNTER.getTypeString())) {
                    recentAlertsNumber = alertsList.get(AlertType.RECENT_ENCOUNTER.getTypeString());
                }

                if (alertsList.containsKey(AlertType.UPCOMING_APPOINTMENT.getTypeString())) {
                    int upcomingAlertsNumber = alertsList.get(AlertType.UPCOMING_APPOINTMENT.getTypeString());
                    // A -1 marker, such as the one written by addToSpringboard, is passed through
                    // rather than added to. Adding it would turn the marker into a count; for
                    // example, -1 plus 2 recent encounters would give 1.
                    if (upcomingAlertsNumber == -1) {
                        return -1;
                    }
                    // For example, 3 upcoming appointments and 2 recent encounters give 5.
                    return upcomingAlertsNumber + recentAlertsNumber;
                } else if (alertsList.containsKey(AlertType.TELEMEDICINE.getTypeString())) {
                    int telemedicineAlertsNumber = alertsList.get(AlertType.TELEMEDICINE.getTypeString());
                    return telemedicineAlertsNumber + recentAlertsNumber;
                }

                // Only recent encounters remain here, or 0 when none of the appointment-related
                // keys is present.
                return recentAlertsNumber;
            }
        }

        @Nullable
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // Unlike the other component features, the intent comes from the fragment's own
            // factory rather than from a component API lookup.
            return AppointmentListFragment.createIntent(context);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public String customizeFeatureString() {
            return "appointments";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Native scheduling tile, launched into ScheduleStartActivity. It is shown only when the
     * appointments list is not shown.
     */
    SCHEDULE_APPOINTMENT {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return ScheduleStartActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MOBSCHED");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.SchedulingTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            // An array holding only NONE makes the base makeBadgeNum skip every entry and return
            // 0, so this tile never gets a badge.
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            // Scheduling tiles are added by priority: the appointments list first, then this one.
            // This tile appears only when the appointments list is not among the enabled features.
            if(!enabledFeatures.contains(APPOINTMENTS_LIST) && enabledFeatures.contains(SCHEDULE_APPOINTMENT)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public String customizeFeatureString() {
            // The key is computed against the current account each time it is called, so
            // getAllCustomFeatureMap gives different results as the session changes.
            if (isFeatureEnabled()) {
                return "scheduling";
            } else {
                return "";
            }
        }

        @Override
        public void modifyIntent(Intent intent) {
            // Launching ScheduleStartActivity from a tile needs this action and an origin extra
            // naming the main activity. Both are set here because the activity class alone does
            // not carry them.
            intent.setAction("epic.mychart.android.library.scheduling.library.ACTION_START");
            intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN", ScheduleStartActivity.ScheduleOrigin.MAIN_ACTIVITY);
        }
    },
    /**
     * Web scheduling tile, opened in WebSchedulingActivity. It is the lowest-priority scheduling
     * entry.
     */
    WEB_SCHEDULE_APPOINTMENT {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebSchedulingActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Any one of these three points enables web scheduling for the account.
            return getSecurityPoints("APPTSCHEDULE", "MAKEAPPT", "TKTSCHED");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.SchedulingTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Web scheduling runs on mobile-optimized web pages, so it is unavailable when that
            // setting is off.
            return WebRequestHelper.isMobileOptimizedWebEnabled();
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            // Third in priority: this tile is added only when neither the appointments list nor
            // native scheduling is enabled. Together with SCHEDULE_APPOINTMENT's check, at most
            // one of the three appointment or scheduling tiles is added from the same enabled set.
            if(!enabledFeatures.contains(APPOINTMENTS_LIST) && !enabledFeatures.contains(SCHEDULE_APPOINTMENT) && enabledFeatures.contains(WEB_SCHEDULE_APPOINTMENT)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public String customizeFeatureString() {
            // Shares the key "scheduling" with SCHEDULE_APPOINTMENT. Returning it only while
            // native scheduling is disabled means the two never both claim the key, so
            // getAllCustomFeatureMap maps it to whichever one is active.
            if (!SCHEDULE_APPOINTMENT.isFeatureEnabled() && isFeatureEnabled()) {
                return "scheduling";
            } else {
                return "";
            }
        }
    },
    /**
     * Medications tile, opened in MedicationsActivity. Its badge counts refill alerts.
     */
    MEDICATIONS_LIST {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return MedicationsActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MEDSREVIEW");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.MedicationsTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            // With no alert types, the base makeBadgeNum would always give 0, which is why
            // makeBadgeNum below is overridden to count the refill alerts directly.
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_medications);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Supported unless the session has medications turned off.
            return !SessionStore.isMedicationsDisabled();
        }

        // Sums the four refill alert counts, and absent keys add nothing. For example,
        // RX_REFILL_DUE 2 and RX_REFILL_READY_FOR_PICKUP 1 give 3.
        @Override
        public int makeBadgeNum(Map<String, Integer> alertsList) {
            int badgingNum = 0;
            if (alertsList.containsKey(AlertType.RX_REFILL_DELIVERED.getTypeString())) {
                badgingNum += alertsList.get(AlertType.RX_REFILL_DELIVERED.getTypeString());
            }
            if (alertsList.containsKey(AlertType.RX_REFILL_DUE.getTypeString())) {
                badgingNum += alertsList.get(AlertType.RX_REFILL_DUE.getTypeString());
            }
            if (alertsList.containsKey(AlertType.RX_REFILL_READY.getTypeString())) {
                badgingNum += alertsList.get(AlertType.RX_REFILL_READY.getTypeString());
            }
            if (alertsList.containsKey(AlertType.RX_REFILL_READY_FOR_PICKUP.getTypeString())) {
                badgingNum += alertsList.get(AlertType.RX_REFILL_READY_FOR_PICKUP.getTypeString());
            }
            return badgingNum;
        }

        @Override
        public String customizeFeatureString() {
            return "medications";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_MEDICATIONS";
        }
    },
    /**
     * To Do tile. Whether it is enabled comes from the To Do component's access answer rather than
     * from the base server-plus-security check.
     */
    TODO {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("APPTREVIEW", "HEALTHREMINDERS", "UPCOMING_ORDERS", "ASSIGNEDTASKS");
        }

        // Replaces the base combination of isServerSupported and isSecurityEnabled, so the
        // security points listed above are not consulted on this path. The no-argument
        // isFeatureEnabled also lands here, passing the current account.
        @Override
        public boolean isFeatureEnabled(IWPPatient patient) {
            IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            // The PatientContext is built from the session server, the session user and the given
            // patient, so the component judges access for that patient.
            PatientContext patientContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), patient);
            // A missing component counts as no access, and only ACCESS_ALLOWED counts as access.
            return toDoComponentAPI != null && toDoComponentAPI.hasAccessForToDo(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.ToDoTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.TODO_TASKS, AlertType.HEALTH_REMINDERS, AlertType.TODO_CHANGE_TASKS};
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // filterAvailableFeatures still drops this tile when the server lacks the To Do
            // feature. HEALTH_REMINDERS_LIST reads the same flag to decide whether it should
            // appear.
            return SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.TODO);
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_todo);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Nullable
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // The same API lookup as in isFeatureEnabled. It is repeated here because the
            // component may be absent, in which case the method returns null.
            IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if(toDoComponentAPI != null) {
                return ComponentActivity.createIntent(context, toDoComponentAPI.getToDoFragment(patientContext, false));
            }
            return null;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public String customizeFeatureString() {
            return "todo";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * On My Way tile, opened in WebOnMyWayActivity. It has no security points of its own.
     */
    ONMYWAY {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebOnMyWayActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // An empty set. It is never read, because isSecurityEnabled is overridden below.
            return getSecurityPoints();
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.OnMyWayTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        // Security always passes, so this tile's availability depends only on the two server flags
        // in isServerSupported.
        @Override
        public boolean isSecurityEnabled(IWPPatient patient) {
            return true;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_onmyway);
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Needs both mobile-optimized web and the server's On My Way feature.
            return WebRequestHelper.isMobileOptimizedWebEnabled() && SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.ON_MY_WAY);
        }

        @Override
        public String customizeFeatureString() {
            return "onmyway";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Health reminders tile. It stands in for reminders on servers without the To Do feature.
     */
    HEALTH_REMINDERS_LIST {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return HealthAdvisoriesActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("HEALTHREMINDERS");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.HealthAdvisoriesTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.HEALTH_REMINDERS};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_healthadvisories);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (!SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.TODO) && (enabledFeatures.contains(this))) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public String customizeFeatureString() {
            return "healthreminders";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Health summary tile. Holding any one of the allergies, immunizations or health issues points
     * enables it.
     */
    HEALTH_SUMMARY {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return HealthSummaryActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.HealthSummaryTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_healthsummary);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public String customizeFeatureString() {
            return "healthsummary";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Billing tile. Its activity, server support and patient choice for security checks all depend
     * on whether web billing is on.
     */
    BILLING_ACCOUNTS_LIST {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            // The class is chosen each time from the web billing flag, so changing that setting
            // changes which activity opens without any other change here.
            if (BillingHelper.isWebBillingEnabled()) {
                return WebBillingSummaryActivity.class;
            } else {
                return BillingActivity.class;
            }
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.BillingTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_BILLING_STATEMENT};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_billing);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // With web billing on, server support is assumed and the proxy and non-patient checks
            // are skipped.
            if (BillingHelper.isWebBillingEnabled()) {
                return true;
            }
            // Looks up the account index of the given patient. Billing for the patient is
            // available unless that account is a proxy context.
            boolean isPatientBillingAvailable = !SessionStore.isProxyContext(SessionStore.indexOfAccount(patient));
            // A proxy account still qualifies when the server offers non-patient billing and a
            // user is logged in. For example, a logged-in proxy on such a server gets true, and a
            // proxy on a server without it gets false.
            return isPatientBillingAvailable || (SessionStore.hasFeatures2015(AuthenticateResponse.WebFeature.NonPatientBilling) && SessionStore.isLoggedIn());
        }

        // Any of five billing alerts gives the -1 marker, and otherwise the badge is 0, so billing
        // never shows a numeric count. getAlertTypes lists only NEW_BILLING_STATEMENT, so the base
        // sum would miss the other four.
        @Override
        public int makeBadgeNum(Map<String, Integer> alertsList) {
            int badgingNum = 0;

            if (alertsList.containsKey(AlertType.BILLING_BALANCE_DUE.getTypeString())) {
                return -1;
            }

            if (alertsList.containsKey(AlertType.BILLING_AUTOPAY_ERROR.getTypeString())) {
                return -1;
            }

            if (alertsList.containsKey(AlertType.NEW_BILLING_STATEMENT.getTypeString())) {
                return -1;
            }

            if (alertsList.containsKey(AlertType.NEW_BILLING_LETTER.getTypeString())) {
                return -1;
            }

            if (alertsList.containsKey(AlertType.NEW_FINANCIAL_ASSISTANCE_LETTER.getTypeString())) {
                return -1;
            }

            return badgingNum;
        }

        @Override
        public String customizeFeatureString() {
            return "billing";
        }

        @Override
        boolean checkUserSecurity() {
            // When logged in, or when web billing is off, security is checked against the
            // session's current patient rather than the patient passed in.
            if (SessionStore.isLoggedIn()) {
                return true;
            }
            return !BillingHelper.isWebBillingEnabled();
        }
    },
    /**
     * Patient estimates tile, shown through web pages. It needs the server's estimates feature as
     * well.
     */
    PATIENT_ESTIMATES {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebPatientEstimatesActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PATIENTESTIMATES");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.PatientEstimates);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_ESTIMATES};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_estimates);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Both the server estimates feature and mobile-optimized web must be present.
            return SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.PATIENT_ESTIMATES) && WebRequestHelper.isMobileOptimizedWebEnabled();
        }

        @Override
        public String customizeFeatureString() {
            return "estimates";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Letters tile, served by mobile-optimized web pages. It also needs the server's letters
     * feature.
     */
    LETTERS {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebLettersActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("LETTERS");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.LettersTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_LETTER};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_letters);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return WebRequestHelper.isMobileOptimizedWebEnabled() && SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.MO_LETTERS);
        }

        @Override
        public String customizeFeatureString() {
            return "letters";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Questionnaires tile. Holding either the history or the general questionnaire point enables
     * it.
     */
    QUESTIONNAIRES {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebQuestionnairesActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("HISTORYQUESTIONNAIRE", "GENERALQUESTIONNAIRE");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.Questionnaires);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.QUESTIONNAIRE_REMINDER};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_questionnaires);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Only mobile-optimized web is required, with no further server feature flag.
            return WebRequestHelper.isMobileOptimizedWebEnabled();
        }

        @Override
        public String customizeFeatureString() {
            return "questionnaires";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Track My Health tile. It is tied to the server's patient-entered flowsheets feature.
     */
    TRACK_MY_HEALTH {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return TrackMyHealthActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PTENTDFLSH");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.TrackMyHealthTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_trackmyhealth);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Uses the older access feature flag set for patient-entered flowsheets.
            return SessionStore.hasFeatures2014(AuthenticateResponse.AccessFeature.PatientEnteredFlowsheets);
        }

        @Override
        public String customizeFeatureString() {
            return "trackmyhealth";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Share Everywhere tile, opened as a component fragment. Its availability comes only from the
     * component's access answer.
     */
    SHARE_EVERYWHERE {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("DENYSHAREEVERYWHERE");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.ShareEverywhereTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_shareeverywhere);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        // Always false, so filterAvailableFeatures drops this constant from any set. The tile can
        // only be enabled through the isFeatureEnabled override below.
        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return false;
        }

        @Override
        public boolean isFeatureEnabled(IWPPatient patient) {
            IShareEverywhereComponentAPI shareEverywhereComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
            PatientContext patientContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), patient);
            // A missing component counts as no access, and only ACCESS_ALLOWED counts as access.
            return shareEverywhereComponentAPI != null && shareEverywhereComponentAPI.hasAccessForShareEverywhere(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Nullable
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            // Returns null when the component is not registered. Otherwise the fragment is wrapped
            // in ComponentActivity.
            IShareEverywhereComponentAPI shareEverywhereComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
            if (shareEverywhereComponentAPI != null) {
                return ComponentActivity.createIntent(context, ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class).getShareEverywhereFragment(patientContext));
            }
            return null;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public String customizeFeatureString() {
            return "shareeverywhere";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Insurance tile, opened in InsuranceActivity. It depends on the server's insurance access
     * feature.
     */
    INSURANCE {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return InsuranceActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("INSURANCEIDCARD");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.InsuranceTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_insurance);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return SessionStore.hasFeatures2014(AuthenticateResponse.AccessFeature.Insurance);
        }

        @Override
        public String customizeFeatureString() {
            return "insurance";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Quick scheduling tile. It opens WebSchedulingActivity in on-demand telehealth mode.
     */
    QUICKSCHEDULE {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebSchedulingActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("QUICKSCHEDULE", "ONDEMANDVIDEOVISITS", "TELEMEDICINESCHEDULING");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.QuickScheduleTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_quickschedule);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public void modifyIntent(Intent intent) {
            // The mode extra switches WebSchedulingActivity into on-demand telehealth, as opposed
            // to the general web scheduling that WEB_SCHEDULE_APPOINTMENT opens with the same
            // class.
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", WebSchedulingActivity.SchedulingMode.OnDemandTelehealth.getValue());
            // The web parameters are passed as a parcelable list under extraParameters, with the
            // workflow name and a string flag for cross-organization telehealth.
            ArrayList<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("workflow", "OnDemandTelehealth"));
            // The boolean is converted to the text true or false because Parameter carries string
            // values.
            parameters.add(new Parameter("isXorgFeatureAvailable", Boolean.toString(TelemedicineHelper.isTelehealthEnabled())));
            intent.putParcelableArrayListExtra("extraParameters", parameters);
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return WebRequestHelper.isMobileOptimizedWebEnabled();
        }

        // Stricter than the base any-point rule. For example, an account holding only
        // QUICKSCHEDULE fails here, while one holding TELEMEDICINESCHEDULING and
        // ONDEMANDVIDEOVISITS passes.
        @Override
        public boolean isSecurityEnabled(IWPPatient patient) {
            // checkUserSecurity returns false for this constant, so the given patient is kept.
            if (checkUserSecurity()) {
                patient = SessionStore.getCurrentPatient();
            }
            // Telemedicine scheduling plus either quick scheduling or on-demand video visits
            return SessionStore.accountHasFeature("TELEMEDICINESCHEDULING", patient) &&
                    (SessionStore.accountHasFeature("QUICKSCHEDULE", patient) || SessionStore.accountHasFeature("ONDEMANDVIDEOVISITS", patient));
        }

        @Override
        public String customizeFeatureString() {
            return "quickschedule";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * E-visit tile, opened in EVisitWebViewActivity. It needs mobile-optimized web and the
     * server's e-visit feature.
     */
    EVISIT {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return EVisitWebViewActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("EVISIT");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.EVisitTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_evisits);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        // Overridden with no body: the activity needs no extras.
        @Override
        public void modifyIntent(Intent intent) {
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return WebRequestHelper.isMobileOptimizedWebEnabled() && SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.EVISIT);
        }

        @Override
        public boolean isSecurityEnabled(IWPPatient patient) {
            if (checkUserSecurity()) {
                patient = SessionStore.getCurrentPatient();
            }
            // Access rests on the single EVISIT point for the chosen patient.
            return SessionStore.accountHasFeature("EVISIT", patient);
        }

        @Override
        public String customizeFeatureString() {
            return "evisit";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Medical advice entry that opens the message composer. It is never added as a tile and has no
     * customization key.
     */
    GET_MEDICAL_ADVICE {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return ComposeActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MEDICALADVICE");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.MedAdviceTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_messages);
        }

        // Has no body, so this constant never appears on the springboard even when enabled.
        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {

        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public void modifyIntent(Intent intent) {
            // The message type extra tells ComposeActivity to start a medical advice message
            // rather than another kind.
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeMedicalAdvice.toString());
        }

        @Override
        public String customizeFeatureString() {
            // An empty key keeps this constant out of getAllCustomFeatureMap.
            return "";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Customer service entry that opens the composer with the customer service message type. Like
     * medical advice, it is never a tile.
     */
    GET_CUSTOMER_SERVICE {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return ComposeActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("CUSTOMERSERVICE");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.CustSvcTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_messages);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {

        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Depends on the server's customer service messages feature.
            return SessionStore.hasFeatures2019(AuthenticateResponse.PatientFeature.CUSTOMER_SERVICE_MESSAGES);
        }

        @Override
        public void modifyIntent(Intent intent) {
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeCustomerService.toString());
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Premium billing tile, shown through web pages. Its badge is either the marker or nothing.
     */
    PREMIUM_BILLING {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebPremiumBillingActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PREMIUMBILLING");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.PremiumBilling);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_INSURANCE_INVOICE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_premium_billing);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return WebRequestHelper.isMobileOptimizedWebEnabled() && SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.MO_PREMIUM_BILLING);
        }

        // An insurance invoice alert gives the -1 marker, and otherwise the badge is 0, so the
        // count stored under that key is never shown.
        @Override
        public int makeBadgeNum(Map<String, Integer> alertsList) {
            if (alertsList.containsKey(AlertType.NEW_INSURANCE_INVOICE.getTypeString())) {
                return -1;
            }

            return 0;
        }

        @Override
        public String customizeFeatureString() {
            return "premiumbilling";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Account settings. It is never added as a tile, and it always checks security against the
     * current patient.
     */
    ACCOUNT_SETTINGS {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return AccountSettingsActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // An empty set makes the base isSecurityEnabled return true, so availability rests on
            // isServerSupported alone.
            return getSecurityPoints();
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.AccountSettingsTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[] { AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_accountsettings);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return AccountSettingsHelper.isAccountSettingsAvailable();
        }

        @Override
        public String customizeFeatureString() {
            return "accountsettings";
        }

        @Override
        boolean checkUserSecurity() {
            return true;
        }
    },
    /**
     * Care team entry, opened through MainActivity. Its default title comes from a string resource
     * rather than the server instruction text.
     */
    CARE_TEAM {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return MainActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("PROVIDERWIDGETLIST");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                // The fallback is a local resource string, so it does not vary with the server's
                // instruction text.
                return context.getString(R.string.wp_fragment_pt_careteam_header);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.wp_icon_careteam);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public String customizeFeatureString() {
            return "careteam";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_CARETEAM";
        }
    },
    /**
     * Placeholder for features the app cannot show. Because isServerSupported returns false,
     * isFeatureEnabled short-circuits and never reaches its security points.
     */
    UNSUPPORTED {
        private String _name;

        @Override
        public Set<String> getSecurityPointStrings() {
            return null;
        }

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return null;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = "";
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return false;
        }
    },
    /**
     * Symptom checker tile, opened in SymptomCheckerWebViewActivity. It needs the server's symptom
     * checker feature and mobile-optimized web.
     */
    SYMPTOMCHECKER {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return SymptomCheckerWebViewActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("SELFTRIAGE");
        }

        @Override
        public String getName(Context context) {
            // The custom name is tested with TextUtil.isEmpty here, unlike the StringUtils
            // whitespace check most constants use.
            if (!TextUtil.isEmpty(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.SymptomCheckerTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_symptom_checker);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public void modifyIntent(Intent intent) {
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return SessionStore.hasFeatures2018(AuthenticateResponse.UserFeature.MO_SYMPTOMCHECKER) && WebRequestHelper.isMobileOptimizedWebEnabled();
        }

        @Override
        public boolean isSecurityEnabled(IWPPatient patient) {
            if (checkUserSecurity()) {
                patient = SessionStore.getCurrentPatient();
            }
            // Access is granted by the single SELFTRIAGE point for the chosen patient.
            return SessionStore.accountHasFeature("SELFTRIAGE", patient);
        }

        @Override
        public String customizeFeatureString() {
            return "symptomchecker";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Family access entry for sending proxy invitations. It has no tile, icon, customization key
     * or fallback title.
     */
    FAMILY_ACCESS {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebFamilyAccessActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("SENDPROXYINVITE");
        }

        @Override
        public String getName(Context context) {
            // No default title: this returns whatever setName stored, including null after
            // resetAllFeatures.
            return _name;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return WebRequestHelper.isMobileOptimizedWebEnabled();
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        boolean checkUserSecurity() {
            // True, so security is always checked against the session's current patient.
            return true;
        }

        // Only the no-argument form is overridden. filterEnabledFeatures calls
        // isFeatureEnabled(patient), which still uses the base server-plus-security rule without
        // the patient-user check below.
        @Override
        public boolean isFeatureEnabled() {
            if(!isServerSupported()) {
                return false;
            }
            // The logged-in user must be the patient themselves, and that patient must hold
            // SENDPROXYINVITE. Otherwise the entry is disabled.
            if (SessionStore.getUser().isPatient() && isSecurityEnabled(SessionStore.getCurrentPatient())) {
                return true;
            }
            return false;
        }
    },
    /**
     * Education tile, opened as a component fragment. Availability is decided entirely by the
     * education component.
     */
    EDUCATION {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("EDUCATIONLIST");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.EducationTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_education);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Nullable
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IEducationComponentAPI educationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if(educationComponentAPI != null) {
                return ComponentActivity.createIntent(context, educationComponentAPI.getOutpatientEducationTitlesFragment(patientContext));
            }
            return null;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Always false, so filterAvailableFeatures drops this constant. The tile is enabled
            // only through the isFeatureEnabled override below.
            return false;
        }

        @Override
        public boolean isFeatureEnabled(IWPPatient patient) {
            IEducationComponentAPI educationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, IEducationComponentAPI.class);
            PatientContext patientContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(), patient);
            // A missing component or any answer other than ACCESS_ALLOWED gives false.
            return educationComponentAPI != null && educationComponentAPI.hasAccessForOutpatientEducation(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public String customizeFeatureString() {
            return "education";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_EDUCATION";
        }
    },
    /**
     * Used for classes specifically for Future Appointments. These features should NEVER be added to springboard
     */
    FUTURE_APPOINTMENT {
        // Own title for the future appointment screen. Without one, getName borrows
        // APPOINTMENTS_LIST's title.
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("APPTREVIEW");
        }

        @Override
        public String getName(Context context) {
            if(!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            }
            // Falling back to APPOINTMENTS_LIST means a custom name set on the list also titles
            // this screen, unless this constant has a name of its own.
            return APPOINTMENTS_LIST.getName(context);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {

        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        // An empty key keeps this screen out of the customization map.
        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Used for classes specifically for Recent Appointments. These features should NEVER be added to springboard
     */
    PAST_APPOINTMENT {
        // Own title for the past appointment screen. It opens the after-visit summary and needs
        // VISITSUMMARY.
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return AppointmentAfterVisitSummaryActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("VISITSUMMARY");
        }

        @Override
        public String getName(Context context) {
            if(!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            }
            // Falls back to APPOINTMENTS_LIST's title, custom or default, like FUTURE_APPOINTMENT.
            return APPOINTMENTS_LIST.getName(context);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_appointments);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {

        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Used for classes specifically for {@link Message}s. These features should NEVER be added to springboard
     */
    MESSAGE_DETAIL {
        // Own title for the message detail screen. It borrows MESSAGES_LIST's title when unset.
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Only INBOX is checked, unlike MESSAGES_LIST, which can add OUTBOX depending on a
            // server feature.
            return getSecurityPoints("INBOX");
        }

        @Override
        public String getName(Context context) {
            if(!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            }
            return MESSAGES_LIST.getName(context);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_messages);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {

        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Used for classes specifically for test results. These features should NEVER be added to springboard
     */
    TEST_RESULTS_DETAIL {
        // Own title for the test result detail screen. It requires the LABDETAILS point rather
        // than LABS.
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return TestResultDetailActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("LABDETAILS");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            }
            // Falls back to TEST_RESULTS_LIST's title, so renaming the list also renames the
            // detail screen.
            return TEST_RESULTS_LIST.getName(context);
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_testresults);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return true;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    },
    /**
     * Entry for managing linked external accounts. It is never a tile, and it checks the current
     * patient whenever a user is logged in.
     */
    COMMUNITY_MANAGE {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebCommunityManageMyAccountsActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MANAGEEXTERNALACCOUNTS");
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrWhiteSpace(_name)) {
                return _name;
            } else {
                return context.getString(R.string.wp_community_link_my_accounts_title);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.wp_external_data);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            // Availability comes entirely from CommunityUtils' check for the external accounts
            // feature.
            return CommunityUtils.isManageExternalAccountsAvailable();
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        boolean checkUserSecurity() {
            return SessionStore.isLoggedIn();
        }

        @Override
        public String getActivityDescriptor() {
            // Unlike the null default, this non-null descriptor makes isFeatureFiltered consult
            // the restricted list for this feature.
            return "";
        }
    },
    /**
     * Document center tile. It needs the server's document center feature and mobile-optimized
     * web, and it checks the MYDOCUMENTS point.
     */
    DOCUMENT_CENTER {
        private String _name;

        @NonNull
        @Override
        public Class<? extends PostLoginMyChartActivity> getActivityClass() {
            return WebDocumentCenterActivity.class;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return getSecurityPoints("MYDOCUMENTS");
        }

        @Override
        public String getName(Context context) {
            if (!TextUtil.isEmpty(_name)) {
                return _name;
            } else {
                return PatientContext2.getInstructionText(context, PatientContext2.InstructionType.DocumentCenterTitle);
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Nullable
        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_document_center);
        }

        @Override
        public void addToSpringboard(String instruction, List<SpringboardItem> displayFeatures, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures) {
            if (enabledFeatures.contains(this)) {
                displayFeatures.add(new FeatureItem(instruction, this, alertsList));
            }
        }

        @Override
        public void modifyIntent(Intent intent) {
        }

        @Override
        public boolean isServerSupported(IWPPatient patient) {
            return SessionStore.hasFeatures2019(AuthenticateResponse.PatientFeature.MO_DOCUMENT_CENTER) && WebRequestHelper.isMobileOptimizedWebEnabled();
        }

        @Override
        public boolean isSecurityEnabled(IWPPatient patient) {
            if (checkUserSecurity()) {
                patient = SessionStore.getCurrentPatient();
            }
            // Access rests on the single MYDOCUMENTS point for the chosen patient.
            return SessionStore.accountHasFeature("MYDOCUMENTS", patient);
        }

        @Override
        public String customizeFeatureString() {
            return "documentcenter";
        }

        @Override
        boolean checkUserSecurity() {
            return false;
        }
    };
    /**
     * Security point names checked by the base isSecurityEnabled. Holding any one of them passes,
     * and an empty set passes as well.
     */
    public abstract Set<String> getSecurityPointStrings();

    /**
     * Activity to launch when isComponentFeature is false. Component features return
     * ComponentActivity here and build their intent in getComponentIntent.
     */
    @NonNull
    public abstract Class<? extends PostLoginMyChartActivity> getActivityClass();

    /**
     * Display title. Most constants return a non-blank custom name first and otherwise fall back
     * to a server or resource default.
     */
    public abstract String getName(Context context);

    public abstract void setName(String name);

    /**
     * Alert type list summed by the base makeBadgeNum. Null or an array of only NONE gives a badge
     * of 0 unless makeBadgeNum is overridden.
     */
    @Nullable
    public abstract AlertType[] getAlertTypes();

    public abstract Drawable getDefaultIcon(Context context);

    /**
     * Appends at most one FeatureItem for this constant to the caller's list. The list and the
     * alert map are mutated in place, and constants with an empty body never become tiles.
     */
    public abstract void addToSpringboard(String instruction, List<SpringboardItem> springboardItems, Map<String, Integer> alertsList, Set<SpringboardFeature> enabledFeatures);

    /**
     * Key used by getAllCustomFeatureMap. An empty string keeps the constant out of that map.
     */
    public abstract String customizeFeatureString();

    /**
     * Shared master set. It is only read through the copy made by getFeatureSet, so callers cannot
     * alter it.
     */
    private static final EnumSet<SpringboardFeature> ALL_FEATURES = EnumSet.allOf(SpringboardFeature.class);

    /**
     * Downloaded icons per constant, shared across the whole process. Filled by putWebIcon, read
     * by getIcon and cleared by resetAllFeatures.
     */
    private static final Map<SpringboardFeature, Bitmap> WEB_ICON_MAP = new EnumMap<>(SpringboardFeature.class);

    public static Set<SpringboardFeature> getFeatureSet() {
        //create a copy of the enum set so it can be modified
        return EnumSet.copyOf(ALL_FEATURES);
    }

    /**
     * Filters the given set of {@link SpringboardFeature}s against the server version and
     * app settings to only return the features that are supported.
     * @param features The set of {@link SpringboardFeature}s to be filtered
     * @return A set of {@link SpringboardFeature}s that are all supported
     */
    public static Set<SpringboardFeature> filterAvailableFeatures(Set<SpringboardFeature> features) {
        // Sized to the input, because at most every input feature survives. The result is a
        // HashSet with no order, so display order must come from getAllTypesInOrder.
        Set<SpringboardFeature> availableFeatures = new HashSet<>(features.size());
        for (SpringboardFeature feature : features) {
            // The no-argument form checks server support against the session's current account,
            // not any particular patient.
            if (feature.isServerSupported()) {
                availableFeatures.add(feature);
            }
        }
        return availableFeatures;
    }

    /**
     * Filters the given set of {@link SpringboardFeature}s against security to only
     * return the features that are enabled.
     * @param features The set of {@link SpringboardFeature}s to be filtered
     * @return A set of {@link SpringboardFeature}s that are all enabled
     */
    public static Set<SpringboardFeature> filterEnabledFeatures(IWPPatient patient, Set<SpringboardFeature> features) {
        // Unlike filterAvailableFeatures, this filter checks the given patient and applies each
        // constant's full isFeatureEnabled, including component access for the overriding
        // constants.
        Set<SpringboardFeature> availableFeatures = new HashSet<>(features.size());
        for (SpringboardFeature feature : features) {
            if (feature.isFeatureEnabled(patient)) {
                availableFeatures.add(feature);
            }
        }
        return availableFeatures;
    }

    /**
     * Returns the springboard features in display order.
     * @return Fixed-size list of values from this enum
     */
    public static List<SpringboardFeature> getAllTypesInOrder() {
        // Twenty-three tile constants in display order, which is not declaration order; for
        // example, DOCUMENT_CENTER is declared last but comes ninth here. Non-tile constants are
        // left out, and Arrays.asList makes the list fixed-size.
        return Arrays.asList(TEST_RESULTS_LIST, MESSAGES_LIST, APPOINTMENTS_LIST, SCHEDULE_APPOINTMENT, WEB_SCHEDULE_APPOINTMENT,
                MEDICATIONS_LIST, TODO, ONMYWAY, DOCUMENT_CENTER, HEALTH_REMINDERS_LIST, HEALTH_SUMMARY, BILLING_ACCOUNTS_LIST,
                PREMIUM_BILLING, PATIENT_ESTIMATES, LETTERS, QUESTIONNAIRES, TRACK_MY_HEALTH,
                SHARE_EVERYWHERE, INSURANCE, QUICKSCHEDULE, EVISIT, SYMPTOMCHECKER, EDUCATION);
    }

    public static Map<String, SpringboardFeature> getAllCustomFeatureMap() {
        // Built fresh on each call, so the result reflects the session state at that moment for
        // the keys that depend on it.
        Map<String, SpringboardFeature> featureMap = new HashMap<>();

        // values() walks the constants in declaration order, so if two constants returned the same
        // key, the later one would replace the earlier in the map.
        for (SpringboardFeature feature : SpringboardFeature.values()) {
            String customSpringboardKey = feature.customizeFeatureString();
            // An empty key, returned by the detail screens and some entries, means the constant
            // has no customization key.
            if (!TextUtil.isEmpty(customSpringboardKey)) {
                featureMap.put(customSpringboardKey, feature);
            }
        }

        return featureMap;
    }

    /**
     * Clears the stored web icons and custom names of all features.
     */
    public static void resetAllFeatures() {
        // Clears all downloaded icons, so getIcon falls back to each default drawable.
        WEB_ICON_MAP.clear();
        for (SpringboardFeature feature : EnumSet.allOf(SpringboardFeature.class)) {
            // A null name makes most constants fall back to their default title. The order of the
            // two steps does not matter, since names and icons are stored independently.
            feature.setName(null);
        }
    }

    /**
     * Default badge: the sum of the alert map's counts for this constant's alert types. Overrides
     * return -1 as a marker that is not a count.
     */
    public int makeBadgeNum(Map<String, Integer> alertsList) {
        int badgeNum = 0;

        // getAlertTypes is called twice. Overrides build a new array on each call, so the loop
        // works on its own copy.
        if (getAlertTypes() != null) {
            for (AlertType type : getAlertTypes()) {
                // Null entries and NONE are skipped. NONE is how several constants declare that
                // they have no alert.
                if ((type != null) && (!type.equals(AlertType.NONE))) {
                    if (alertsList.containsKey(type.getTypeString())) {
                        Integer thisPart = alertsList.get(type.getTypeString());
                        // A key mapped to null counts as 0. For example, NEW_MESSAGE mapped to 4
                        // gives 4, and mapped to null gives 0.
                        badgeNum += (thisPart == null ? 0 : thisPart);
                    }
                }
            }
        }
        return badgeNum;
    }

    /**
     * Indicates whether the server feature set contains the features that back this type.
     *
     * @return <code>true</code> if the server supports this type
     */
    public boolean isServerSupported() {
        // Convenience form that checks against the session's current account.
        return isServerSupported(SessionStore.getCurrentAccount());
    }

    /**
     * Server and app flag check for the given account. Many constants ignore the account and read
     * session-wide flags only.
     */
    public abstract boolean isServerSupported(IWPPatient _currentAccount);

    /**
     * Indicates whether the active user has the security rights for this tile.
     *
     * @return <code>true</code> if the active user has the security rights for this tile
     */
    public boolean isSecurityEnabled() {
        // Convenience form that checks against the session's current account.
        return isSecurityEnabled(SessionStore.getCurrentAccount());
    }

    public boolean isSecurityEnabled(IWPPatient patient) {
        //When checkUserSecurity() is set, security is checked against the current patient
        //regardless of the given one
        if (checkUserSecurity()) {
            patient = SessionStore.getCurrentPatient();
        }

        // For constants returning null here, only the isFeatureEnabled path is safe, because it
        // stops at isServerSupported before reaching this loop.
        Set<String> strings = getSecurityPointStrings();

        for (String s : strings) {
            // Passes on the first point the patient holds. For example, APPOINTMENTS_LIST passes
            // with APPTREVIEW alone.
            if (SessionStore.accountHasFeature(s, patient)) {
                return true;
            }
        }
        // An empty set means the feature has no security requirement. A non-empty set with no
        // matches gives false.
        return strings.isEmpty();
    }

    /**
     * Indicates whether a tile should be shown on springboard for this type.
     *
     * @return <code>true</code> if this type should be enabled
     */
    public boolean isFeatureEnabled() {
        return isFeatureEnabled(SessionStore.getCurrentAccount());
    }

    public boolean isFeatureEnabled(IWPPatient patient) {
        // The && short-circuits, so when the server does not support the feature, security is
        // never checked.
        return isServerSupported(patient) && isSecurityEnabled(patient);
    }

    /**
     * True when this should use {@link #getComponentIntent(Context, PatientContext)}. false when {@link #getActivityClass} should be used.
     */
    public boolean isComponentFeature() {
        // Default false, so getActivityClass drives launching. Component constants return true and
        // supply getComponentIntent.
        return false;
    }

    /**
     * Store the web version of the icon
     */
    public void putWebIcon(Bitmap icon) {
        // Stores the icon for this constant in the shared map, replacing any earlier one.
        WEB_ICON_MAP.put(this, icon);
    }

    @Nullable
    public Bitmap getBitmap() {
        // Null until putWebIcon is called for this constant, or after resetAllFeatures.
        return WEB_ICON_MAP.get(this);
    }

    /**
     * Gets the icon of this specific item. Will return a {@link BitmapDrawable} if available and a provided default drawable if not.
     */
    public Drawable getIcon(Context context) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            // A downloaded icon takes precedence and is wrapped with the context's resources so it
            // scales for the display density.
            return new BitmapDrawable(context.getResources(), bitmap);
        } else {
            // Falls back to the bundled default, which can be null for constants without one.
            return getDefaultIcon(context);
        }
    }

    private static Set<String> getSecurityPoints(String... securityPointStrings) {
        HashSet<String> set = new HashSet<>();
        // Collects the names into a new mutable set. With no arguments the set is empty, which
        // isSecurityEnabled treats as always passing.
        Collections.addAll(set, securityPointStrings);
        return set;
    }

    /**
     * Whether security is checked against the current patient instead of the given one.
     */
    abstract boolean checkUserSecurity();

    /**
     * @return null if the feature lacks a defining activity descriptor, otherwise it should define it as a String
     */
    public String getActivityDescriptor() {
        // The default null descriptor means isFeatureFiltered never filters the feature.
        return null;
    }

    /**
     * The default adds nothing to the launch intent. Constants needing extras or an action
     * override this.
     */
    public void modifyIntent(Intent intent) {

    }

    public Intent getComponentIntent(Context context, PatientContext patientContext) {
        // The default has no component intent. Constants that return true from isComponentFeature
        // override this, and some still return null when their component is missing.
        return null;
    }

    /**
     * Indicates whether the feature's activity descriptor is in the given list of restricted activities.
     *
     * @return <code>true</code> if the feature should be filtered out
     */
    static boolean isFeatureFiltered (SpringboardFeature feature, List<String> restrictedNativeActivities) {

        // Filtering needs both a list and a descriptor. If either is null the feature is kept;
        // otherwise it is hidden exactly when its descriptor appears in the list, for example when
        // TEST_RESULTS_LIST's descriptor is listed.
        if (restrictedNativeActivities != null && feature.getActivityDescriptor() != null) {
            return restrictedNativeActivities.contains(feature.getActivityDescriptor());
        }
        return false;
    }
}
