/*
 * Decides whether the happening-soon feature is open for an encounter and, only when it is, builds
 * the timeline widget fragment for it from a new list model. The access check runs its tests in a
 * fixed order and returns the first failure it meets, so a caller sees exactly one reason even
 * when several apply.
 */
package com.brivitra.patientengagement.happeningsoon;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.happeningsoon.details.HappeningSoonListModel;
import com.brivitra.patientengagement.happeningsoon.a.TimelineWidgetFragment;

public class HappeningSoonComponentAPI implements IHappeningSoonComponentAPI {
    @Override
    public Fragment getHappeningSoonTimelineWidgetteFragment(EncounterContext encounterContext) {
        // Any result other than allowed yields null instead of a fragment, so callers must handle
        // a missing widget.
        if (hasAccessForHappeningSoon(encounterContext) != ComponentAccessResult.ACCESS_ALLOWED)
            return null;
        HappeningSoonListModel model = new HappeningSoonListModel(encounterContext);
        return TimelineWidgetFragment.newInstance(encounterContext, model);
    }

    @Override
    public ComponentAccessResult hasAccessForHappeningSoon(@Nullable EncounterContext encounterContext) {
        if (encounterContext == null)
            return ComponentAccessResult.UNKNOWN_ERROR;
        IPEPatient patient = encounterContext.getPatient();
        IPEOrganization org = encounterContext.getOrganization();
        // A missing patient and a missing organization map to the same result; the named security
        // point is tested before server feature support, so a patient lacking rights gets missing
        // security even when the server also lacks the feature.
        if (patient == null)
            return ComponentAccessResult.NOT_AUTHENTICATED;
        if (org == null)
            return ComponentAccessResult.NOT_AUTHENTICATED;
        if (patient.hasSecurityPoint("DENYBEDSIDESCHEDULE"))
            return ComponentAccessResult.MISSING_SECURITY;
        if (!org.isFeatureAvailable(SupportedFeature.HAPPENING_SOON))
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
