/*
 * Builds web service requests that fetch a web login token or a portal URL, either for a patient
 * or for a user with no patient. Each method picks a base endpoint and adds a version suffix and
 * an action path. It then sets the user agent, an authorization value made from the user's token,
 * the locale and device-ID headers, JSON request and response processors, and finally the named
 * parameters. getApi hands out a single lazily created implementation, and each call returns a new
 * service object.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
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

import java.util.List;

public class GeneratedWebSessionWebServiceAPI {

    private static IWebSessionWebServiceAPI _instance;

    /**
     * Creates the implementation on first call and returns the same one afterwards.
     */
    public static IWebSessionWebServiceAPI getApi() {
        if (null == _instance) {
            _instance = new WebSessionWebServiceAPIImpl();
        }
        return _instance;
    }

    private static class WebSessionWebServiceAPIImpl implements IWebSessionWebServiceAPI {

        @Override
        public IWebService<GetLoginTokenResponse> getLoginTokenForPatient(PatientContext context, String mode, List<Parameter> parameters, String access, String websiteName, boolean isExternal, String orgId) {
            IWebService<GetLoginTokenResponse> webService = new WebService<>();
            Uri.Builder urlBuilder = new Uri.Builder();
            // A patient's own non-blank service URL overrides the global one; a null context, a
            // null patient or a blank URL falls back to UrlProvider.
            String auxPath = context != null && context.getPatient() != null ? context.getPatient().getWebServiceUrl(UrlType.Interconnect) : null;
            String workflowEndpoint = (StringUtils.isNullOrWhiteSpace(auxPath) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : auxPath);
            // The version suffix is joined directly to the endpoint text, not added as a path
            // segment; an endpoint ending in base becomes base_2015.
            urlBuilder.encodedPath(workflowEndpoint + "_2015");
            // The index segment and action name are appended only when the patient implements
            // IPEPatientIndex; with index 3 the path becomes base_2015/3 followed by the action
            // name, otherwise the path ends at the suffix.
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                urlBuilder.appendEncodedPath(((IPEPatientIndex) context.getPatient()).getPatientIndex() + "/GetMyChartLoginToken");
            }
            // The builder holds only a path, so the URL text is the endpoint followed by the
            // appended segments, with a slash inserted between them.
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // The authorization value is a fixed scheme word, a space, and then the user's token
            // of the matching type.
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor turns the JSON reply into a GetLoginTokenResponse and also
            // receives the context.
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetLoginTokenResponse.class, context));

            // Parameters are added under fixed names; the Parameter list and the boolean are
            // passed as values without conversion here.
            webService.addParameter("Mode", mode);
            webService.addParameter("Parameters", parameters);
            webService.addParameter("Access", access);
            webService.addParameter("WebsiteName", websiteName);
            webService.addParameter("IsExternal", isExternal);
            webService.addParameter("OrgID", orgId);

            return webService;
        }

        @Override
        public IWebService<GetLoginTokenResponse> getLoginTokenForNPP(UserContext context, String mode, List<Parameter> parameters, String access, String websiteName, boolean isExternal, String orgId) {
            IWebService<GetLoginTokenResponse> webService = new WebService<>();
            Uri.Builder urlBuilder = new Uri.Builder();
            String workflowEndpoint = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            urlBuilder.encodedPath(workflowEndpoint + "_2018");
            urlBuilder.appendEncodedPath("GetMyChartLoginTokenForNpp");
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetLoginTokenResponse.class, context));

            webService.addParameter("Mode", mode);
            webService.addParameter("Parameters", parameters);
            webService.addParameter("Access", access);
            webService.addParameter("WebsiteName", websiteName);
            webService.addParameter("IsExternal", isExternal);
            webService.addParameter("OrgID", orgId);

            return webService;
        }


        @Override
        public IWebService<GetMyChartUrlResponse> requestMyChartUrlForPatient(PatientContext context, String mode, String websiteName, String access, List<Parameter> parameters) {
            IWebService<GetMyChartUrlResponse> webService = new WebService<>();
            Uri.Builder urlBuilder = new Uri.Builder();
            String auxPath = context != null && context.getPatient() != null ? context.getPatient().getWebServiceUrl(UrlType.Interconnect) : null;
            String workflowEndpoint = (StringUtils.isNullOrWhiteSpace(auxPath) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : auxPath);
            urlBuilder.encodedPath(workflowEndpoint + "_2018");
            urlBuilder.appendEncodedPath("GetMyChartUrl");
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetMyChartUrlResponse.class, context));

            // These URL requests send four parameters and leave out IsExternal and OrgID.
            webService.addParameter("Mode", mode);
            webService.addParameter("WebsiteName", websiteName);
            webService.addParameter("Access", access);
            webService.addParameter("Parameters", parameters);

            return webService;
        }

        @Override
        public IWebService<GetMyChartUrlResponse> requestMyChartUrlForUser(UserContext context, String mode, String websiteName, String access, List<Parameter> parameters) {
            IWebService<GetMyChartUrlResponse> webService = new WebService<>();
            Uri.Builder urlBuilder = new Uri.Builder();
            String workflowEndpoint = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            urlBuilder.encodedPath(workflowEndpoint + "_2018");
            urlBuilder.appendEncodedPath("GetMyChartUrl");
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetMyChartUrlResponse.class, context));

            webService.addParameter("Mode", mode);
            webService.addParameter("WebsiteName", websiteName);
            webService.addParameter("Access", access);
            webService.addParameter("Parameters", parameters);

            return webService;
        }


    }

}
