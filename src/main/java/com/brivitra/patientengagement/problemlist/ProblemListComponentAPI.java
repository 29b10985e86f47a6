/*
 * Decides whether the problem list component may be shown and supplies its entry fragment. Each
 * access check runs in a fixed order: missing session data first, then the patient's security
 * point, then, for encounters only, the organization's feature support. The first failing check
 * decides the result. The encounter and outpatient paths test different security points, and the
 * outpatient path skips the feature check.
 */
package com.brivitra.patientengagement.problemlist;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.problemlist.encounterspecific.ProblemListParentFragment;

public class ProblemListComponentAPI implements IProblemListComponentAPI {
    @Nullable
    @Override
    public Fragment getProblemListParentFragment(@Nullable EncounterContext encounterContext) {
        // A missing patient yields null instead of a fragment. Unlike the access check, an
        // organization is not required here.
        return (encounterContext == null || encounterContext.getPatient() == null) ? null : ProblemListParentFragment.newInstance(encounterContext);
    }

    @NonNull
    @Override
    public ComponentAccessResult hasAccessForEncounterSpecificProblemList(@Nullable EncounterContext encounterContext) {
        if (encounterContext == null || encounterContext.getPatient() == null || encounterContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;        // insufficient info provided
        } else if (encounterContext.getPatient().hasSecurityPoint("DENYMyChartNowProblemList")) {
            // This security point works as a deny: having it blocks access.
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (!encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.PROBLEM_LIST)) {
            // This is reached only when the session data and the security point have passed, so a
            // failure here means only that the organization lacks PROBLEM_LIST support.
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @NonNull
    @Override
    public ComponentAccessResult hasAccessForOutpatientProblemList(@Nullable PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!patientContext.getPatient().hasSecurityPoint("HealthIssues")) {
            // Here the security point works as a grant, the opposite of the encounter check:
            // lacking it blocks access.
            return ComponentAccessResult.MISSING_SECURITY;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }
}
