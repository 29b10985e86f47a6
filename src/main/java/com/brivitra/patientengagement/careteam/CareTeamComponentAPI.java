/*
 * Decides whether a patient or encounter context may use the care team screens, and builds the
 * matching fragments. Each access check passes through the same gates in order: a missing context
 * part yields NOT_AUTHENTICATED, a security point test yields MISSING_SECURITY, and an
 * organization feature test yields MISSING_SERVER_UPDATE. Only passing all three yields
 * ACCESS_ALLOWED. The provider bio check and the three fragment getters all reuse the treatment
 * team check, so they share its rules, and the getters return null unless that check allows
 * access.
 */
package com.brivitra.patientengagement.careteam;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderBioFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderListFragment;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

/**
 * An API which allows the core library to interact with the Care Team component
 */
public class CareTeamComponentAPI implements ICareTeamComponentAPI {

    @Override
    @NonNull
    public ComponentAccessResult hasAccessForCareTeam(@Nullable PatientContext patientContext) {

        // The checks run in this order so the later calls never see a null patient or
        // organization; the || short-circuits at the first null.
        if (patientContext==null||patientContext.getPatient()==null||patientContext.getOrganization()==null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Here the security point must be present to allow access, which is the opposite of the
        // treatment team check below.
        if (!patientContext.getPatient().hasSecurityPoint("ProviderWidgetList")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.CLINICAL_INFO)){
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Checks if a patient has access to the provider bio fragment.
     * @param encounterContext - The encounter context
     * @return - A ComponentAccessResult
     */
    @Override
    @NonNull
    public ComponentAccessResult hasAccessForProviderBio(@Nullable EncounterContext encounterContext){
        // Delegates wholly, so a change to the treatment team rules also changes who may see
        // provider bios.
        return hasAccessForTreatmentTeam(encounterContext);
    }

    @Override
    @NonNull
    public ComponentAccessResult hasAccessForTreatmentTeam(@Nullable EncounterContext encounterContext) {
        // Requires the encounter as well as the patient and organization, unlike the care team
        // check.
        if (encounterContext==null||encounterContext.getPatient()==null||encounterContext.getOrganization()==null||encounterContext.getEncounter()==null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        //the DENY security point hides the treatment team from the patient
        if (encounterContext.getPatient().hasSecurityPoint("DENYBedsideCareTeam")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        if (!encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.TREATMENT_TEAM)){
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Nullable
    @Override
    public Fragment getTreatmentTeamFragment(@Nullable EncounterContext encounterContext) {
        if (hasAccessForTreatmentTeam(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            return EncounterSpecificProviderWidgetFragment.newInstance(encounterContext);
        }
        return null;
    }

    @Nullable
    @Override
    public Fragment getTreatmentTeamListFragment(@Nullable EncounterContext encounterContext) {
        if (hasAccessForTreatmentTeam(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            // Passes true for the second argument, while getProviderBioFragment passes false for
            // its third.
            return ProviderListFragment.newInstance(encounterContext, true);
        }
        return null;
    }

    @Nullable
    @Override
    public Fragment getProviderBioFragment(@Nullable EncounterContext encounterContext, @NonNull String providerID) {
        // providerID is passed through unchecked; access depends only on the encounter context.
        if (hasAccessForTreatmentTeam(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            return ProviderBioFragment.newInstance(encounterContext, providerID, false);
        }
        return null;
    }


}
