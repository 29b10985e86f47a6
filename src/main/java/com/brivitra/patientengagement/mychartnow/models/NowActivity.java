/*
 * Defines the features the welcome screen can offer, with each constant supplying its display
 * name, icon, launch fragment, widget and plus-sign flags, alert types and access checks. Each
 * constant fetches its feature's component API from ComponentAPIProvider by key and interface on
 * every call. When that lookup returns null, the launch method returns null and the access checks
 * return false, so callers must read both as "feature unavailable". Base methods hold the defaults
 * that constants override only where they differ. The SerializedName strings give each constant's
 * serialized form, and enumFromActivity and getFeatureActivityDescriptor convert between constants
 * and those strings by reading the annotation through reflection.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Enumeration of activities that can be shown on the welcome screen.
 */
public enum NowActivity {
    /**
     * This string is what Gson writes for the constant and what enumFromActivity matches. The
     * lookup finds the field through name(), so renaming the constant keeps the mapping, but
     * changing this string stops stored or received values from matching.
     */
    @SerializedName("WB_PROBLEMS")
    Problems {
        @Override
        public String getDefaultName(@NonNull Context context) {
            return context.getResources().getString(R.string.wp_now_activity_name_problems);
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext) {
            // The API is looked up again on every call rather than kept in a field, so the result
            // reflects the provider's state at that moment.
            IProblemListComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if (api == null){
                // A null fragment tells the caller there is nothing to launch, the same answer the
                // base getLaunchFragment gives.
                return null;
            }
            // Only the encounter context reaches the component; the patientContext argument is not
            // used here.
            return api.getProblemListParentFragment(encounterContext);
        }

        @DrawableRes
        @Override
        public int getIcon() {
            return R.drawable.wp_now_tab_icon_problems;
        }

        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext encounterContext) {
            // Encounter and patient access use different checks on the same API: the
            // encounter-specific list here, the outpatient list in hasSecurityForPatient.
            IProblemListComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if (api == null){
                return false;
            }
            // Only ACCESS_ALLOWED grants access; any other ComponentAccessResult value hides the
            // activity.
            return api.hasAccessForEncounterSpecificProblemList(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(@Nullable PatientContext patientContext) {
            IProblemListComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if (api == null){
                return false;
            }
            return api.hasAccessForOutpatientProblemList(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean isButtonPlus() {
            // Problems is the only constant that overrides this, so it is the only button drawn
            // with a plus sign.
            return true;
        }
    },
    @SerializedName("WB_MEDICATIONS")
    Medications {
        @Override
        public String getDefaultName(@NonNull Context context) {
            // Starting from an empty string means a missing session context or organization falls
            // through to the bundled resource name below.
            String tabNameFromCustomStrings = "";
            // Both links of the chain are null-checked before getCustomString is reached, because
            // either may be absent.
            if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null) {
                tabNameFromCustomStrings = ContextProvider.get().getContext().getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.Medications);
            }

            // A null, empty or whitespace-only custom string such as " " yields the resource
            // string, while any non-blank organization value replaces it.
            return StringUtils.isNullOrWhiteSpace(tabNameFromCustomStrings) ? context.getResources().getString(R.string.wp_now_activity_name_medications) : tabNameFromCustomStrings;
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext) {
            IMedicationsComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if (api == null){
                return null;
            }
            return api.getEncounterSpecificMedicationsParentFragment(encounterContext);
        }

        @DrawableRes
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_medications;
        }

        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext encounterContext) {
            IMedicationsComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if (api == null){
                return false;
            }
            return api.hasAccessForEncounterSpecificMedications(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(@Nullable PatientContext patientContext) {
            // Patient-level medications need both the bridging component and the medications
            // component, and the absence of either one denies access.
            IMedicationsBridgingComponentAPI bridgingApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class);

            // Outpatient medications are not available when bridging disables them.
            if (bridgingApi == null || bridgingApi.shouldDisableOutpatientMeds()) {
                return false;
            }

            // This lookup runs only after the bridging check passes, so when bridging disables
            // outpatient meds the medications API is never consulted.
            IMedicationsComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if (api == null) {
                return false;
            }
            return api.hasAccessForOutpatientMedications(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }
    },
    @SerializedName("WB_SCHEDULE")
    Schedule {
        @Override
        public String getDefaultName(@NonNull Context context) {
            return context.getResources().getString(R.string.wp_now_activity_name_schedule);
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext) {
            IHappeningSoonComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            if (api == null){
                return null;
            }
            // Only the encounter context is forwarded, and the returned fragment is the widget
            // form that matches isWidget being true.
            return api.getHappeningSoonTimelineWidgetteFragment(encounterContext);
        }

        @Override
        public boolean isWidget() {
            // Schedule and CareTeam are the only constants that report true here.
            return true;
        }

        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext encounterContext) {
            // Schedule does not override hasSecurityForPatient, so its patient-level check is
            // always the base false and this encounter check is its only path to being shown.
            IHappeningSoonComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            if (api == null){
                return false;
            }
            return api.hasAccessForHappeningSoon(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @DrawableRes
        @Override
        public int getIcon() {
            // This is the same drawable as the base default, returned explicitly.
            return R.drawable.wp_now_icon_missing;
        }
    },
    @SerializedName("WB_CARETEAM")
    CareTeam {
        @Override
        public String getDefaultName(@NonNull Context context) {
            return context.getResources().getString(R.string.wp_now_activity_name_care_team);
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext) {
            ICareTeamComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (api == null){
                return null;
            }
            // The fragment is the treatment-team view, matching hasAccessForTreatmentTeam in the
            // encounter check. The patient check instead asks hasAccessForCareTeam.
            return api.getTreatmentTeamFragment(encounterContext);
        }

        // CareTeam does not override getIcon, so it gets the base placeholder drawable.
        @Override
        public boolean isWidget() {
            return true;
        }

        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext encounterContext) {
            ICareTeamComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (api == null){
                return false;
            }
            return api.hasAccessForTreatmentTeam(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(@Nullable PatientContext patientContext) {
            ICareTeamComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (api == null){
                return false;
            }
            return api.hasAccessForCareTeam(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }
    },
    @SerializedName("WB_RESULTS")
    Results {
        @Override
        public String getDefaultName(@NonNull Context context) {
            String tabNameFromCustomStrings = "";
            if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null) {
                tabNameFromCustomStrings = ContextProvider.get().getContext().getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.TestResults);
            }

            return StringUtils.isNullOrWhiteSpace(tabNameFromCustomStrings) ? context.getResources().getString(R.string.wp_now_activity_name_results) : tabNameFromCustomStrings;
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext) {
            ITestResultsComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (api == null){
                return null;
            }
            return api.getTestResultsFragment(encounterContext);
        }

        @Override
        public List<IPEAlert.PEAlertType> getAlertTypes() {
            // Both inpatient and outpatient lab alerts belong to Results at patient level.
            // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
            return Arrays.asList(IPEAlert.PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB, IPEAlert.PEAlertType.ALERT_TYPE_NEW_OUTPATIENT_LAB);
        }

        @Override
        public List<IPEAlert.PEAlertType> getEncounterSpecificAlertTypes() {
            // In an encounter view only inpatient lab alerts apply. singletonList is immutable.
            return Collections.singletonList(IPEAlert.PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB);
        }

        @DrawableRes
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_testresults;
        }

        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext encounterContext) {
            ITestResultsComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (api == null){
                return false;
            }
            return api.hasAccessForInpatientTestResults(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(@Nullable PatientContext patientContext) {
            ITestResultsComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (api == null){
                return false;
            }
            return api.hasAccessForOutpatientTestResults(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }
    },
    @SerializedName("WB_EDUCATION")
    Education {
        @Override
        public String getDefaultName(@NonNull Context context) {
            return context.getResources().getString(R.string.wp_now_activity_name_education);
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext) {
            IEducationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (api == null){
                return null;
            }
            // Launch shows the inpatient education titles, while the patient-level check asks for
            // outpatient education access.
            return api.getInpatientEducationTitlesFragment(encounterContext);
        }

        @DrawableRes
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_education;
        }

        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext encounterContext) {
            IEducationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (api == null){
                return false;
            }
            return api.hasAccessForInpatientEducation(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForPatient(@Nullable PatientContext patientContext) {
            IEducationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (api == null){
                return false;
            }
            return api.hasAccessForOutpatientEducation(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }
    };

    /**
     * Return the name of this activity, in it's default language
     *
     * @return the name of this activity
     */
    @NonNull
    public abstract String getDefaultName(@NonNull Context context);

    /**
     * Get the icon associated with this activity.
     *
     * @return The resourceid of the icon for this activity
     */
    @DrawableRes
    public int getIcon() {
        // This is the fallback for any constant without its own icon; among the shown constants,
        // only CareTeam relies on it.
        return R.drawable.wp_now_icon_missing;
    }

    /**
     * Whether or not the button in the button grid has a plus sign
     */
    public boolean isButtonPlus() {
        return false;
    }

    /**
     * Get a fragment that will be launched when the user selects a (non-widget) activity from the welcome fragment.
     *
     * @return A fragment to launch
     */
    public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext) {
        // Every constant overrides this, so a null result at runtime comes from a component API
        // that could not be found.
        return null;
    }

    /**
     * Whether or not the activity is displayed as a widget on the now tab
     */
    public boolean isWidget() {
        return false;
    }

    /**
     * The alert types associated with this activity
     */
    public List<IPEAlert.PEAlertType> getAlertTypes() {
        // Only Results overrides this. Every other constant returns null rather than an empty
        // list, so callers must null-check the result.
        return null;
    }

    public List<IPEAlert.PEAlertType> getEncounterSpecificAlertTypes() {
        // Only Results overrides this, with the single inpatient lab type. Every other constant
        // returns null.
        return null;
    }

    /**
     * Whether or not the user has security for the given encounter. Used to determine if activity should be seen.
     */
    public boolean hasSecurityForEncounter(@Nullable EncounterContext encounterContext) {
        // All six constants override this, so the false here is reached only by a constant added
        // without its own check.
        return false;
    }

    /**
     * Whether or not the user has security for the given patient. Used to determine if activity should be seen.
     */
    public boolean hasSecurityForPatient(@Nullable PatientContext patientContext) {
        // Schedule is the one constant that inherits this, so Schedule is never shown through a
        // patient-level check.
        return false;
    }
    /**
     * Fetch an enum based on string-based descriptor
     *
     * @param activityDescriptor The serialized value of the enum, compared ignoring case
     *
     * @return The enum, or null if it doesn't exist
     */
    public static NowActivity enumFromActivity(String activityDescriptor) {
        // A null, empty or whitespace-only descriptor returns null here, before any reflection
        // runs.
        if (StringUtils.isNullOrWhiteSpace(activityDescriptor)) {
            return null;
        }
        // The constants are scanned in declaration order with one reflective lookup each, and the
        // first match wins. For example, "wb_results" equals "WB_RESULTS" ignoring case and
        // returns Results.
        for (NowActivity now : NowActivity.values()) {
            String value = getFeatureActivityDescriptor(now);
            // The null check skips any constant whose field lacks a SerializedName, instead of
            // calling equalsIgnoreCase on null.
            if (value != null && value.equalsIgnoreCase(activityDescriptor)) {
                return now;
            }
        }
        return null;
    }

    public static String getFeatureActivityDescriptor(NowActivity value) {
        try {
            // Enum constants are public static fields named by name(). Constants with bodies are
            // anonymous subclasses, but their fields are still declared on NowActivity, so
            // getField finds them and their annotations.
            SerializedName annotation = NowActivity.class.getField(value.name()).getAnnotation(SerializedName.class);
            if (annotation != null) {
                // The returned value is the exact annotation string, in its declared case.
                return annotation.value();
            }
        } catch (NoSuchFieldException e) {
            // No field with this name.
        }
        // Return null if there is no matching field or SerializedName annotation
        return null;
    }
}
