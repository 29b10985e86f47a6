package com.brivitra.patientengagement.problemlist;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;
import com.brivitra.patientengagement.problemlist.model.ProblemListResponse;

/**
 * ProblemListWebService implements the methods needed to perform web service calls for problem list.
 */
public interface ProblemListWebService {

    /**
     * Creates an IWebService<ProblemListResponse> object for the encounter context specific problem list
     *
     * @param encounterContext the current encounter context
     * @return the web service for the encounter specific problem list
     */
    @WebRequest(
            serviceCategory = WebServiceCategory.MyChartMobile,
            uriTemplate = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProblemList",
            myChartNamespace = MyChartNamespace.Namespace_2018
    )
    IWebService<ProblemListResponse> getEncounterSpecificProblemList(@Context EncounterContext encounterContext);
}
