/*
 * Declares the two-factor endpoints as factory methods. Each method returns an unstarted
 * IWebService typed to the model that its response decodes into. Annotations carry the request
 * description: @WebRequest gives the namespace, service category and endpoint path, @Context marks
 * the user context, and @Parameter names each request parameter.
 * TwoFactorWebServiceProvider.DefaultTwoFactorWebService builds these same requests by hand.
 * AuthenticationComponentAPI obtains the GetInfo service through
 * TwoFactorWebServiceProvider.getInstance.
 */
package com.brivitra.patientengagement.authentication;

import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.models.DeviceInfo;
import com.brivitra.patientengagement.authentication.models.SendCodeResponse;
import com.brivitra.patientengagement.authentication.models.TwoFactorResult;
import com.brivitra.patientengagement.authentication.models.UpdateOptInStatusResult;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;

/**
 * Two groups of endpoints sit side by side: Namespace_2015 methods use lower-case auth/twofactor
 * paths, and Namespace_2019 methods use TwoFactorAuthentication paths. Both WithDevice variants
 * belong to the first group.
 */
public interface TwoFactorWebServiceApi {
    /**
     * Takes only the user context, so the request carries no parameters; the reply decodes into
     * UpdateOptInStatusResult.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "TwoFactorAuthentication/UpdateOptInStatus")
    IWebService<UpdateOptInStatusResult> createUpdateOptInStatusService(@Context UserContext userContext);

    /**
     * Unlike createSendCodeService, this also sends DeviceID as a parameter. ResendCode carries
     * isResendCodeRequest, which is true when asking for another code.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2015, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "auth/twofactor/sendcode")
    IWebService<SendCodeResponse> createSendCodeWithDeviceService(@Context UserContext userContext,
                                                                  @Parameter(name = "Destination") String destination,
                                                                  @Parameter(name = "AppID") String appID,
                                                                  @Parameter(name = "DeviceID") String deviceID,
                                                                  @Parameter(name = "ResendCode") boolean isResendCodeRequest);

    /**
     * Same reply type as the _2015 send-code call, but with no DeviceID parameter and a
     * TwoFactorAuthentication path.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "TwoFactorAuthentication/SendCode")
    IWebService<SendCodeResponse> createSendCodeService(@Context UserContext userContext,
                                                        @Parameter(name = "Destination") String destination,
                                                        @Parameter(name = "AppID") String appID,
                                                        @Parameter(name = "ResendCode") boolean isResendCodeRequest);

    /**
     * Device is a whole DeviceInfo object sent as one parameter, next to the code and the
     * trust-this-device choice.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2015, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "auth/twofactor/validatecode")
    IWebService<ValidateCodeResponse> createValidateCodeWithDeviceService(@Context UserContext userContext,
                                                         @Parameter(name = "Code") String code,
                                                         @Parameter(name = "TrustThisDevice") boolean trustThisDevice,
                                                         @Parameter(name = "Device") DeviceInfo device);

    /**
     * Adds the IsForReauthentication flag to the validate call; the other three parameters match
     * createValidateCodeWithDeviceService.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "TwoFactorAuthentication/ValidateCode")
    IWebService<ValidateCodeResponse> createValidateCodeForReauthService(@Context UserContext userContext,
                                                                         @Parameter(name = "Code") String code,
                                                                         @Parameter(name = "TrustThisDevice") boolean trustThisDevice,
                                                                         @Parameter(name = "Device") DeviceInfo device,
                                                                         @Parameter(name = "IsForReauthentication") boolean isForReauthentication);

    /**
     * ReloadDuringWorkflow is a plain boolean parameter;
     * AuthenticationComponentAPI.loadTwoFactorInformation passes false.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "TwoFactorAuthentication/GetInfo")
    IWebService<TwoFactorInformation> createGetInfoService(@Context UserContext userContext, @Parameter(name = "ReloadDuringWorkflow") boolean reloadDuringWorkflow);

    /**
     * Email, phone and password are sent together with the IsForEnrollment flag, and the reply
     * decodes into TwoFactorResult.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2019, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "TwoFactorAuthentication/VerifyContactInfo")
    IWebService<TwoFactorResult> createVerifyContactInfoService(@Context UserContext userContext,
                                                                @Parameter(name="Email") String email,
                                                                @Parameter(name="Phone") String phone,
                                                                @Parameter(name="Password") String password,
                                                                @Parameter(name="IsForEnrollment") boolean isForEnrollment);
}
