/*
 * Declares, through WebRequest annotations, two calls to the same GetExtensibleLink endpoint that
 * both return a WebUrl. The type of the @Context argument decides whether the request runs for a
 * patient or for an encounter.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;

/**
 * Declares the requests for the extensibility link of an inline education item.
 * GeneratedInlineEducationWebServiceAPI builds the same namespace and path by hand; the caller
 * adds the InlineEducationType and ContextDictionary parameters (and, for an encounter,
 * NowEncounterCSN and NowEncounterUCI).
 */
public interface IInlineEducationWebServiceAPI {

    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2016, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/Extensibility/GetExtensibleLink")
    IWebService<WebUrl> getInlineEducationLinkPatientContext(@Context PatientContext patientContext);

    /**
     * Keep these annotation values equal to the patient request's, since both reach one endpoint.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2016, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/Extensibility/GetExtensibleLink")
    IWebService<WebUrl> getInlineEducationLinkEncounterContext(@Context EncounterContext encounterContext);
}
