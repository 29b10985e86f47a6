/*
 * Declares the single factory for a screenings web service, taking the patient context as its
 * request context. The annotation records the "{PatientIndex}/Screenings" template, the 2019
 * namespace and the mobile category, matching the path ScreeningsServiceProvider builds by hand
 * for the same patient.
 */
package epic.mychart.android.library.screenings;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;

import epic.mychart.android.library.healthsummary.ScreeningList;

/**
 * Interface to define all the service calls
 */

public interface ScreeningsWebService
{
    @WebRequest(uriTemplate = "{PatientIndex}/Screenings",
            myChartNamespace = MyChartNamespace.Namespace_2019,
            serviceCategory = WebServiceCategory.MyChartMobile)
    IWebService<ScreeningList> createService(@Context PatientContext patientContext);
}
