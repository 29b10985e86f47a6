/*
 * Declares the get-document web request: the 2019 namespace, the mobile service category and a
 * patient-indexed path. It takes the patient context and a DCS id that is sent as the DcsId
 * parameter.
 */
package epic.mychart.android.library.documentcenter;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;

public interface DocumentService {
    /**
     * DocumentServiceProvider builds the same path and DcsId parameter by hand in its
     * implementation.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/Document/getDocument")
    IWebService<DocumentResponse> createService(@Context PatientContext patientContext, @Parameter(name = "DcsId") String dcsId);
}
