package com.brivitra.patientengagement.core.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * API for any component which wants to host CareTeam related views.
 */
public interface ICareTeamComponentAPI extends IComponentAPI {

    @NonNull ComponentAccessResult hasAccessForProviderBio(@Nullable EncounterContext encounterContext);
    @NonNull ComponentAccessResult hasAccessForTreatmentTeam(@Nullable EncounterContext encounterContext);
    @NonNull ComponentAccessResult hasAccessForCareTeam(@Nullable PatientContext patientContext);

    /**
     * providerId is required. The encounter context may be null, in which case the fragment may be
     * null too.
     */
    @Nullable Fragment getProviderBioFragment(@Nullable EncounterContext encounterContext, @NonNull String providerId);
    @Nullable Fragment getTreatmentTeamFragment(@Nullable EncounterContext encounterContext);

    /**
     * Returns the appropriate fragment for the user to view a list of their treatment team members
     * @param encounterContext
     *  the encounter context
     * @return
     *  the Fragment containing a list of the treatment team members, or null.
     * */
    @Nullable Fragment getTreatmentTeamListFragment(@Nullable EncounterContext encounterContext);

}
