/*
 * Declares the three test result requests as annotated methods, each returning an IWebService that
 * yields a TestResultList. TestResultsServiceProvider supplies the implementation that builds
 * these requests. The annotations record the URI template, service category and namespace, and
 * each @Parameter name is the key under which the matching argument is sent.
 */
package com.brivitra.patientengagement.testresults;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;
import com.brivitra.patientengagement.testresults.model.LabMap;
import com.brivitra.patientengagement.testresults.model.TestResultList;

/**
 * Web service requests for loading test results from MyChart's backend
 */
public interface TestResultsService {

    /**
     * Targets the namespaced TestResults/List path for one patient and sends nextLabMaps,
     * showExternal and loadCachedH2GData as named request parameters.
     */
    @WebRequest(uriTemplate = "{PatientIndex}/TestResults/List", serviceCategory = WebServiceCategory.MyChartMobile,
            myChartNamespace = MyChartNamespace.Namespace_2017)
    IWebService<TestResultList> buildPatientTestResultsRequest(@Context PatientContext patientContext,
                                                               @Parameter(name = "nextLabMaps") LabMap[] nextLabMaps,
                                                               @Parameter(name = "showExternal") boolean showExternal,
                                                               @Parameter(name = "loadCachedH2GData") boolean loadCachedH2GData);

    /**
     * A plain GET to testList with no namespace and no parameters; the patient index taken from
     * the context is its only input.
     */
    @WebRequest(uriTemplate = "{PatientIndex}/testList/", serviceCategory = WebServiceCategory.MyChartMobile,
            myChartNamespace = MyChartNamespace.None, requestFormat = RequestFormat.Get)
    IWebService<TestResultList> buildPatientListRequest(@Context PatientContext patientContext);

    /**
     * Uses the same path and namespace as the patient request but takes an encounter context and
     * adds NowEncounterCSN and NowEncounterUCI, so the current encounter's identifiers travel with
     * the request.
     */
    @WebRequest(uriTemplate = "{PatientIndex}/TestResults/List", serviceCategory = WebServiceCategory.MyChartMobile,
            myChartNamespace = MyChartNamespace.Namespace_2017)
    IWebService<TestResultList> buildEncounterRequest(@Context EncounterContext encounterContext,
                                                      @Parameter(name = "nextLabMaps") LabMap[] nextLabMaps,
                                                      @Parameter(name = "showExternal") boolean showExternal,
                                                      @Parameter(name = "NowEncounterCSN") String nowEncounterCsn,
                                                      @Parameter(name = "NowEncounterUCI") String nowEncounterUci,
                                                      @Parameter(name = "loadCachedH2GData") boolean loadCachedH2GData);
}
