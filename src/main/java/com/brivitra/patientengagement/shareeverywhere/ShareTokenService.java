package com.brivitra.patientengagement.shareeverywhere;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;

/**
 * Contract for the web request that gets a ShareEverywhere token.
 */
public interface ShareTokenService {

    /**
     * Creates a new IWebService that when executed will request a share token for the given accessor.
     *
     * @param patientContext the current patient context
     * @param accessorName the name of the person the token is shared with
     * @return A new IWebService which will return a ShareTokenResponse object.
     */
    @WebRequest(
            myChartNamespace = MyChartNamespace.Namespace_2017,
            serviceCategory = WebServiceCategory.MyChartMobile,
            uriTemplate = "{PatientIndex}/ShareEverywhere/GetShareToken")
    IWebService<ShareTokenResponse> buildShareTokenRequest(@Context PatientContext patientContext,
                                                           @Parameter(name = "AccessorName") String accessorName);
}
