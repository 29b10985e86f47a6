package com.brivitra.patientengagement.education;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.education.d.EducationLookupResponse;
import com.brivitra.patientengagement.education.d.EducationResponse;
import com.brivitra.patientengagement.education.d.KeyStatus;

import java.util.List;

/**
 * The education web services as EducationWebServiceFactory builds them. Each method only sets up a
 * service; the caller adds listeners and runs it.
 */
public interface EducationWebServices {

    /**
     * Creates a service that gets the list of education titles assigned during an encounter.
     */
    IWebService<EducationLookupResponse> createEducationTitlesService(EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterUCI);

    /**
     * Creates a service that gets the chapters and pages of the given titles for an encounter.
     */
    IWebService<EducationResponse> createEducationDetailsService(String titleIdsString, EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterUCI);

    /**
     * Creates a service that gets the education titles of a patient; a blank title ID gets them
     * all.
     */
    IWebService<EducationLookupResponse> createEducationTitlesByPatientService(String titleId, PatientContext patientContext);

    /**
     * Creates a service that saves the reading status of education pages for an encounter.
     */
    IWebService<Void> createUpdateEducationStatusService(List<KeyStatus> statuses, EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterUCI);

    /**
     * Creates a service that gets the chapters and pages of the given titles for a patient.
     */
    IWebService<EducationResponse> createEducationDetailsByPatientService(String titleIdsString, PatientContext patientContext);
}
