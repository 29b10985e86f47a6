package com.brivitra.patientengagement.core.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IProblemListComponentAPI extends IComponentAPI {
    /**
     * Encounter-specific and outpatient lists are gated separately, by encounter and by patient
     * context. Both return a non-null result even for a null context.
     */
    @NonNull ComponentAccessResult hasAccessForEncounterSpecificProblemList(@Nullable EncounterContext encounterContext);
    @NonNull ComponentAccessResult hasAccessForOutpatientProblemList(@Nullable PatientContext patientContext);
    /*
     * Encounter context may be null in some situations when the problemListParentFragment is expected to ignore
     * the encounter context. (e.g., getting the outpatient problem list fragment for a home page card).
     * In some cases, however, this method should return null if the encounter context is null. Look at the implementing
     * code for more details.
     */
    @Nullable Fragment getProblemListParentFragment(@Nullable EncounterContext encounterContext);
}
