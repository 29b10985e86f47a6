/*
 * Builds, without running, the web-service request that fetches a provider's photo for a patient.
 * getApi creates one implementation on first use and hands it out after that. Its single method
 * resolves a base URL, adds the namespace suffix and patient-index path, then sets user agent,
 * authorization and locale/device headers, JSON processors and three named parameters. The caller
 * attaches listeners and runs the returned service, as ImageLoader does.
 */
package com.brivitra.patientengagement.core.images;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

public class GeneratedBlobImageWebServiceAPI {

    private static IBlobImageWebServiceAPI _instance;

    public static IBlobImageWebServiceAPI getApi() {
        // Created on the first call and reused by every later call.
        if (null == _instance) {
            _instance = new BlobImageWebServiceAPIImpl();
        }
        return _instance;
    }

    private static class BlobImageWebServiceAPIImpl implements IBlobImageWebServiceAPI {

        @Override
        public IWebService<ProviderBlobPhotoResponse> getProviderBlobPhoto(final PatientContext context, String providerID, 
                                                                           String                          organizationID, 
                                                                           boolean isExternal) {
            IWebService<ProviderBlobPhotoResponse> service = new WebService<>();

            Uri.Builder uri = new Uri.Builder();
            // A null context or patient gives a null base URL here, which the next check replaces
            // with the process-wide interconnect URL.
            String baseURL = (null != context && null != context.getPatient()) ? context.getPatient().getWebServiceUrl(UrlType.Interconnect) : null;
            if (StringUtils.isNullOrWhiteSpace(baseURL)) {
                baseURL = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The suffix is joined to the base string itself, not added as a path segment, so a
            // base of "…/api" becomes "…/api_2016"; encodedPath means nothing in it is escaped.
            uri.encodedPath(baseURL + "_2016");
            // If the patient does not implement IPEPatientIndex, the URL stays at the namespace
            // root with no photo endpoint segment.
            if (null != context && context.getPatient() instanceof IPEPatientIndex) {
                uri.appendEncodedPath(((IPEPatientIndex)context.getPatient()).getPatientIndex() + "/Shared/GetProviderBlobPhoto");
            }

            service.setUrl(uri.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());

            // The context and its user are dereferenced here without a check, so although URL
            // building tolerates a null context, the method as a whole needs a non-null context
            // with a user.
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
                
            // The reply is parsed as JSON into ProviderBlobPhotoResponse, with the patient context
            // passed to the processor.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ProviderBlobPhotoResponse.class, context));
                
            // These names match the @Parameter names declared on IBlobImageWebServiceAPI.
            service.addParameter("SerID", providerID);
            service.addParameter("OrganizationID", organizationID);
            service.addParameter("IsExternal", isExternal);
            return service;
        }
    }
}
