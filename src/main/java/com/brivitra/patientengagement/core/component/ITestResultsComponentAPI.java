/*
 * Test results contract: two getTestResultsFragment overloads choose patient-level or
 * encounter-level results by argument type, while the outpatient and inpatient access checks both
 * take a patient context.
 */
package com.brivitra.patientengagement.core.component;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface ITestResultsComponentAPI extends IComponentAPI {

    String getTestResultViewedNotification();

    Fragment getTestResultsFragment(@Nullable PatientContext patientContext);

    /**
     * A bare null argument matches both overloads and does not compile without a cast.
     */
    Fragment getTestResultsFragment(@Nullable EncounterContext encounterContext);

    ComponentAccessResult hasAccessForOutpatientTestResults(@Nullable PatientContext patientContext);

    ComponentAccessResult hasAccessForInpatientTestResults(@Nullable PatientContext patientContext);

}
