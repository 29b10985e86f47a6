/*
 * Gives the education component's entry points. Inpatient and outpatient title screens come from
 * the same fragment factory, given either an encounter or a patient context. Both access checks
 * share one routine that tests, in order, sign-in data, a security point and server feature
 * support, and it returns the first failing result.
 */
package com.brivitra.patientengagement.education;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.education.titles.EducationTitlesFragment;

public class EducationComponentAPI implements IEducationComponentAPI {

    @Override
    public Fragment getInpatientEducationTitlesFragment(EncounterContext encounterContext) {
        return EducationTitlesFragment.newInstance(encounterContext);
    }

    @Override
    public Fragment getOutpatientEducationTitlesFragment(PatientContext patientContext) {
        return EducationTitlesFragment.newInstance(patientContext);
    }

    @Override
    public ComponentAccessResult hasAccessForInpatientEducation(EncounterContext encounterContext) {
        return checkAccess(encounterContext, true);
    }

    @Override
    public ComponentAccessResult hasAccessForOutpatientEducation(PatientContext patientContext) {
        return checkAccess(patientContext, false);
    }

    /**
     * An EncounterContext is accepted here as a PatientContext; the flag selects which security
     * rule applies.
     */
    private ComponentAccessResult checkAccess(PatientContext patientContext, boolean isEncounterContext) {
        IPEPatient patient = patientContext.getPatient();
        IPEOrganization organization = patientContext.getOrganization();

        if (patient == null || organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (isEncounterContext) {
            // inpatient access is blocked by a deny security point
            if (patient.hasSecurityPoint("DENYBEDSIDEEDUCATION")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        } else {
            // Example: an outpatient with no EDUCATIONLIST point gets MISSING_SECURITY even when
            // the server lacks the feature, because security is checked first.
            if (!patient.hasSecurityPoint("EDUCATIONLIST")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }

        // Reached only after the security check passes, for either kind of context.
        if (!organization.isFeatureAvailable(SupportedFeature.EDUCATION)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
