/*
 * Decides whether the share-token screen may be shown for a session and creates it.
 * hasAccessForShareEverywhere runs its checks in a fixed order and returns the first failure:
 * NOT_AUTHENTICATED, then MISSING_SECURITY, then MISSING_SERVER_UPDATE. getShareEverywhereFragment
 * applies a looser check that needs only a patient, not an organization.
 */
package com.brivitra.patientengagement.shareeverywhere;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

/**
 * Class for creating Share Everywhere Component instances and checking their availability.
 */

public class ShareEverywhereComponentAPI implements IShareEverywhereComponentAPI {

    @Override
    public Fragment getShareEverywhereFragment(@Nullable PatientContext patientContext) {
        // Default component should require a patient to be authenticated
        if(patientContext == null || patientContext.getPatient() == null) {
            // Callers must handle a null fragment when there is no context or no patient.
            return null;
        }
        return ShareEverywhereFragment.getInstance(patientContext);
    }

    @Override
    public ComponentAccessResult hasAccessForShareEverywhere(@Nullable PatientContext patientContext) {

        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        boolean isProxy = patientContext.isPatientProxy();
        // The deny security point is consulted only for proxy access. A non-proxy user who holds
        // the point still passes this check.
        boolean hasDenySecurity = isProxy && patientContext.getPatient().hasSecurityPoint("DENYSHAREEVERYWHERE");

        if(hasDenySecurity) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        // This is reached only after authentication and security pass, so a missing feature is
        // reported last.
        if(!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.SHARE_EVERYWHERE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
