/*
 * Declares the factory for the current-context request, whose result parses into NowInfo. The
 * annotation records the service category, the namespace and a URI template. The template's
 * {PatientIndex} placeholder matches the patient-index path that NowContextServiceProvider's
 * implementation appends to the URL.
 */
package com.brivitra.patientengagement.mychartnow;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

public interface NowContextWebService {
    /* Service Call for Now Context information */
    @WebRequest(serviceCategory = WebServiceCategory.MyChartMobile,
            myChartNamespace = MyChartNamespace.Namespace_2018,
            uriTemplate = "{PatientIndex}/Now/GetCurrentContext")
    IWebService<NowInfo> createNowContextService(@Context PatientContext patientContext);

}
