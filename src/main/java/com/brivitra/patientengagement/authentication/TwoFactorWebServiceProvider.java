/*
 * Builds the configured but unstarted web service objects behind TwoFactorWebServiceApi, with one
 * factory method per two-factor endpoint. getInstance creates a single DefaultTwoFactorWebService
 * on first use and hands back that same object on later calls. Every factory follows one recipe: a
 * new WebService, a URL made from the interconnect base plus a namespace suffix and an endpoint
 * path, the user agent, token authorization, locale and device headers, JSON request and response
 * processors, and then any endpoint parameters. The caller owns the returned service and must
 * attach listeners before calling run, as AuthenticationComponentAPI.loadTwoFactorInformation
 * does.
 */
package com.brivitra.patientengagement.authentication;

import android.net.Uri;

import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.models.DeviceInfo;
import com.brivitra.patientengagement.authentication.models.SendCodeResponse;
import com.brivitra.patientengagement.authentication.models.TwoFactorResult;
import com.brivitra.patientengagement.authentication.models.UpdateOptInStatusResult;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

public class TwoFactorWebServiceProvider {
    /**
     * Static, so every caller of getInstance in the process shares this one implementation object.
     */
    private static TwoFactorWebServiceApi instance;

    /**
     * Creates the default implementation only while the field is null and returns the cached
     * object afterwards. The implementation holds no state, so each factory call on it still
     * yields a fresh service.
     */
    public static TwoFactorWebServiceApi getInstance() {
        if (instance == null) {
            instance = new DefaultTwoFactorWebService();
        }
        return instance;
    }

    /**
     * Hand-written implementation of the interface. Each method reads the base URL, the user agent
     * and the user's token, locale and device ID at call time, so a service built later picks up
     * any change to them.
     */
    private static class DefaultTwoFactorWebService implements TwoFactorWebServiceApi {
        @Override
        public IWebService<UpdateOptInStatusResult> createUpdateOptInStatusService(UserContext userContext) {
            IWebService webService = new WebService<>();
            Uri.Builder urlBuilder = new Uri.Builder();
            // The base URL is fetched on every call, and the namespace suffix is joined to it
            // directly with no separator: a base B becomes B_2019.
            String interconnectUrlString = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            urlBuilder.encodedPath(interconnectUrlString + "_2019");
            // appendEncodedPath adds a slash before the segment without re-encoding it, giving
            // B_2019/TwoFactorAuthentication/UpdateOptInStatus. The builder has no scheme or
            // authority, so toString returns that path string and the full base URL stays intact.
            urlBuilder.appendEncodedPath("TwoFactorAuthentication/UpdateOptInStatus");
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // The authorization value is a fixed scheme word, a space, and the user's token of the
            // given TokenType.
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            // Locale and device ID go out as custom headers, both read from the current user.
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
            // Request bodies are encoded as JSON. The response processor decodes JSON into
            // UpdateOptInStatusResult and also receives the user context.
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, UpdateOptInStatusResult.class, userContext));

            // Returned unstarted and with no parameters, because this endpoint sends only headers
            // and authorization.
            return webService;
        }

        /**
         * Send-code endpoint under the _2015 suffix at auth/twofactor/sendcode. The device ID is
         * sent both as a header and as the DeviceID parameter.
         */
        @Override
        public IWebService<SendCodeResponse> createSendCodeWithDeviceService(UserContext userContext, String destination, String appID, String deviceID, boolean isResendCodeRequest) {
            IWebService webService = new WebService<>();
            Uri.Builder urlBuilder = new Uri.Builder();
            String interconnectUrlString = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            urlBuilder.encodedPath(interconnectUrlString + "_2015");
            urlBuilder.appendEncodedPath("auth/twofactor/sendcode");
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SendCodeResponse.class, userContext));

            // Parameter names mirror the @Parameter names declared on TwoFactorWebServiceApi for
            // this method.
            webService.addParameter("Destination", destination);
            webService.addParameter("AppID", appID);
            webService.addParameter("DeviceID", deviceID);
            webService.addParameter("ResendCode", isResendCodeRequest);
            return webService;
        }

        /**
         * Send-code endpoint under the _2019 suffix. Unlike createSendCodeWithDeviceService, it
         * adds no DeviceID parameter, so the device ID travels only in the header.
         */
        @Override
        public IWebService<SendCodeResponse> createSendCodeService(UserContext userContext, String destination, String appID, boolean isResendCodeRequest) {
            IWebService webService = new WebService<>();
            Uri.Builder urlBuilder = new Uri.Builder();
            String interconnectUrlString = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            urlBuilder.encodedPath(interconnectUrlString + "_2019");
            urlBuilder.appendEncodedPath("TwoFactorAuthentication/SendCode");
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SendCodeResponse.class, userContext));

            webService.addParameter("Destination", destination);
            webService.addParameter("AppID", appID);
            webService.addParameter("ResendCode", isResendCodeRequest);
            return webService;
        }

        /**
         * Validate-code endpoint under the _2015 suffix. The DeviceInfo object is added as a
         * single Device parameter, and its encoding is left to the JSON request processor.
         */
        @Override
        public IWebService<ValidateCodeResponse> createValidateCodeWithDeviceService(UserContext userContext, String code, boolean trustThisDevice, DeviceInfo device) {
            IWebService webService = new WebService<>();
            Uri.Builder urlBuilder = new Uri.Builder();
            String interconnectUrlString = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            urlBuilder.encodedPath(interconnectUrlString + "_2015");
            urlBuilder.appendEncodedPath("auth/twofactor/validatecode");
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ValidateCodeResponse.class, userContext));

            webService.addParameter("Code", code);
            webService.addParameter("TrustThisDevice", trustThisDevice);
            webService.addParameter("Device", device);

            return webService;
        }

        /**
         * Takes the same parameters as createValidateCodeWithDeviceService plus
         * IsForReauthentication, and sends them to TwoFactorAuthentication/ValidateCode under the
         * _2019 suffix.
         */
        @Override
        public IWebService<ValidateCodeResponse> createValidateCodeForReauthService(UserContext userContext, String code, boolean trustThisDevice, DeviceInfo deviceInfo, boolean isForReauthentication) {
            IWebService webService = new WebService<>();
            Uri.Builder urlBuilder = new Uri.Builder();
            String interconnectUrlString = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            urlBuilder.encodedPath(interconnectUrlString + "_2019");
            urlBuilder.appendEncodedPath("TwoFactorAuthentication/ValidateCode");
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ValidateCodeResponse.class, userContext));

            webService.addParameter("Code", code);
            webService.addParameter("TrustThisDevice", trustThisDevice);
            webService.addParameter("Device", deviceInfo);
            webService.addParameter("IsForReauthentication", isForReauthentication);
            return webService;
        }

        /**
         * Its response processor builds a TwoFactorInformation, which is what
         * loadTwoFactorInformation hands to its complete listener; that caller passes false for
         * reloadDuringWorkflow.
         */
        @Override
        public IWebService<TwoFactorInformation> createGetInfoService(UserContext userContext, boolean reloadDuringWorkflow) {
            IWebService webService = new WebService<>();
            Uri.Builder urlBuilder = new Uri.Builder();
            String interconnectUrlString = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            urlBuilder.encodedPath(interconnectUrlString + "_2019");
            urlBuilder.appendEncodedPath("TwoFactorAuthentication/GetInfo");
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TwoFactorInformation.class, userContext));

            webService.addParameter("ReloadDuringWorkflow", reloadDuringWorkflow);
            return webService;
        }

        /**
         * Email, phone and password go into the JSON request as parameters, and the
         * IsForEnrollment flag is forwarded as given.
         */
        @Override
        public IWebService<TwoFactorResult> createVerifyContactInfoService(UserContext userContext, String email, String phone, String password, boolean isForEnrollment) {
            IWebService webService = new WebService<>();
            Uri.Builder urlBuilder = new Uri.Builder();
            String interconnectUrlString = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            urlBuilder.encodedPath(interconnectUrlString + "_2019");
            urlBuilder.appendEncodedPath("TwoFactorAuthentication/VerifyContactInfo");
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TwoFactorResult.class, userContext));

            webService.addParameter("Email", email);
            webService.addParameter("Phone", phone);
            webService.addParameter("Password", password);
            webService.addParameter("IsForEnrollment", isForEnrollment);
            return webService;
        }
    }
}
