/*
 * Lets a host get a component's education titles fragment for an inpatient encounter or an
 * outpatient patient, and check first, with the matching context, whether the user may see it.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IEducationComponentAPI extends IComponentAPI {

    Fragment getInpatientEducationTitlesFragment(EncounterContext encounterContext);

    Fragment getOutpatientEducationTitlesFragment(PatientContext patientContext);

    ComponentAccessResult hasAccessForInpatientEducation(EncounterContext encounterContext);

    ComponentAccessResult hasAccessForOutpatientEducation(PatientContext patientContext);
}
