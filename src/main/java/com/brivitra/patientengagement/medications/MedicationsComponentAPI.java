package com.brivitra.patientengagement.medications;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.medications.fragments.EncounterSpecificMedicationsParentFragment;

/**
 * Implementation of the IMedicationsComponentAPI. Returns Medications fragments to be embedded
 * into a host activity and methods for determining access to the medications component.
 */
public class MedicationsComponentAPI implements IMedicationsComponentAPI {

    /**
     * Returns null when the context or its patient is missing, so callers must handle a null
     * fragment.
     */
    @Override
    public Fragment getEncounterSpecificMedicationsParentFragment(EncounterContext encounterContext) {
        if (encounterContext != null && encounterContext.getPatient() != null) {
            return EncounterSpecificMedicationsParentFragment.newInstance(encounterContext);
        } else {
            return null;
        }
    }

    /**
     * Determines if the patient in the encounter context can access Encounter-specific Medications.
     * Validates that the appropriate contexts exist, that the patient does not have the
     * DENYMyChartNowMedications security point, and that the organization has the
     * EncounterSpecificMedications feature.
     *
     * @param encounterContext The context of the patient to determine access for.
     * @return ACCESS_ALLOWED if user can access medications
     *         MISSING_SERVER_UPDATE if the EncounterSpecificMedications feature is not available
     *         MISSING_SECURITY if the patient has the DENYMyChartNowMedications security point
     *         NOT_AUTHENTICATED if the context, its patient or its organization is missing
     */
    @NonNull
    @Override
    public ComponentAccessResult hasAccessForEncounterSpecificMedications(@Nullable EncounterContext encounterContext) {
        // The context, patient and organization are checked first so the later branches never
        // dereference null.
        if (encounterContext == null || encounterContext.getPatient() == null || encounterContext.getOrganization() == null) {

            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (encounterContext.getPatient().hasSecurityPoint("DENYMyChartNowMedications")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (!encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.ENCOUNTERSPECIFIC_MEDICATIONS)) {

            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Outpatient access needs the MedsReview security point to be present, unlike the
     * encounter-specific check, which needs a denial point to be absent. No server feature is
     * checked here.
     */
    @NonNull
    @Override
    public ComponentAccessResult hasAccessForOutpatientMedications(@Nullable PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!patientContext.getPatient().hasSecurityPoint("MedsReview")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }
}
