/*
 * Gives a host the medications fragment for one encounter, and access checks for
 * encounter-specific and outpatient medications.
 */
package com.brivitra.patientengagement.core.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IMedicationsComponentAPI extends IComponentAPI {

    Fragment getEncounterSpecificMedicationsParentFragment(EncounterContext encounterContext);

    /**
     * Both checks accept a null context yet must still return a ComponentAccessResult, never null.
     */
    @NonNull ComponentAccessResult hasAccessForEncounterSpecificMedications(@Nullable EncounterContext encounterContext);

    @NonNull ComponentAccessResult hasAccessForOutpatientMedications(@Nullable PatientContext patientContext);
}
