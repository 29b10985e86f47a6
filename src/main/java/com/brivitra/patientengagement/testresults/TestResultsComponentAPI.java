/*
 * Exposes the test results component through ITestResultsComponentAPI. It builds a
 * TestResultsFragment from an encounter or patient context, returning null when the context can't
 * support one. It also judges inpatient and outpatient access, returning a ComponentAccessResult
 * so callers can tell a missing login from missing security or an unsupported server.
 */
package com.brivitra.patientengagement.testresults;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.testresults.fragments.TestResultsFragment;

public class TestResultsComponentAPI implements ITestResultsComponentAPI {

    @Override
    public String getTestResultViewedNotification() {
        return "EpicWP.notification.WPNotificationViewedTestResult";
    }

    @Override
    public Fragment getTestResultsFragment(EncounterContext encounterContext) {
        // An encounter context with no patient yields null rather than a fragment.
        if (encounterContext != null && encounterContext.getPatient() != null) {
            return TestResultsFragment.newInstance(encounterContext);
        }
        return null;
    }

    @Override
    public Fragment getTestResultsFragment(PatientContext patientContext) {
        // Only a null context is rejected here; unlike the encounter overload, the patient inside
        // it is not checked.
        if (patientContext == null) { return null; }
        return TestResultsFragment.newInstance(patientContext);
    }

    @Override
    public ComponentAccessResult hasAccessForInpatientTestResults(@Nullable PatientContext patientContext) {
        // Checks run in order and the first failure wins. A context missing its patient or
        // organization counts as not authenticated before any security point or feature is
        // examined.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (patientContext.getPatient().hasSecurityPoint("DENYBEDSIDERESULTS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.TEST_RESULTS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public ComponentAccessResult hasAccessForOutpatientTestResults(@Nullable PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!patientContext.getPatient().hasSecurityPoint("LABS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }
}
