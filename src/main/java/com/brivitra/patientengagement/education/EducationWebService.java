package com.brivitra.patientengagement.education;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;
import com.brivitra.patientengagement.education.d.EducationLookupResponse;
import com.brivitra.patientengagement.education.d.EducationResponse;
import com.brivitra.patientengagement.education.d.KeyStatus;

import java.util.List;

/**
 * Interface for Education web services
 */

public interface EducationWebService {
    /**
     * Get the list of education titles available for an encounter
     *
     * @param uci The UCI for the encounter
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/Education/GetEducationTitles")
    IWebService<EducationLookupResponse> getEducationTitles(
            @Context EncounterContext context,
            @Parameter(name = "NowEncounterCSN") String csn,
            @Parameter(name = "NowEncounterUCI") String uci);

    /**
     * Get the details of an education title for an encounter.
     *
     * @param titleId The ID of the title for which content is requested
     * @param context The encounter context
     * @param csn     The encounter CSN
     * @param uci     The encounter UCI
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/Education/GetEducationTitles")
    IWebService<EducationResponse> getEducationTitleDetail(
            @Parameter(name = "TitleId") String titleId,
            @Context EncounterContext context,
            @Parameter(name = "NowEncounterCSN") String csn,
            @Parameter(name = "NowEncounterUCI") String uci);

    /**
     * Get the summary of an education title for a patient context.
     *
     * @param titleId The ID of the title for which summary is requested
     * @param context The patient context
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/Education/GetEducationTitles")
    IWebService<EducationLookupResponse> getEducationTitleSummary(@Parameter(name = "TitleId") String titleId, @Context PatientContext context);

    /**
     * Update the status of education elements
     *
     * @param statuses List of elements to update
     * @param context  The encounter context
     * @param csn      The Encounter CSN
     * @param uci      The Encounter UCI
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/Education/UpdateEducationStatus")
    IWebService<Void> updateEducationStatus(
            @Parameter(name = "Statuses") List<KeyStatus> statuses,
            @Context EncounterContext context,
            @Parameter(name = "NowEncounterCSN") String csn,
            @Parameter(name = "NowEncounterUCI") String uci);

    /**
     * Get an education title detail for a patient context. This variant supports pre-encounter reading.
     *
     * @param titleId The ID of the title for which details are requested
     * @param context The patient context
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/Education/GetEducationTitles")
    IWebService<EducationResponse> getEducationTitleDetailForPatient(
            @Parameter(name = "TitleId") String titleId,
            @Context PatientContext context);
}
