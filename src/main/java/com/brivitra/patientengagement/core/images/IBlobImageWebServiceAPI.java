/*
 * Declares the provider-photo request through annotations that give its namespace, service
 * category, URI template and parameter names. GeneratedBlobImageWebServiceAPI implements it by
 * hand with matching values.
 */
package com.brivitra.patientengagement.core.images;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;

interface IBlobImageWebServiceAPI {

    /**
     * {PatientIndex} is filled from the patient's index, matching the path segment the
     * implementation appends. SerID carries the provider id.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2016, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/Shared/GetProviderBlobPhoto")
    IWebService<ProviderBlobPhotoResponse> getProviderBlobPhoto(@Context PatientContext patientContext, 
                                                                @Parameter(name = "SerID") String providerID, 
                                                                @Parameter(name = "OrganizationID") String organizationID, 
                                                                @Parameter(name = "IsExternal") boolean isExternal);

}
