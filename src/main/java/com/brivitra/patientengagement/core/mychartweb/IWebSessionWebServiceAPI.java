package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;

import java.util.List;

interface IWebSessionWebServiceAPI {

	/**
	 * Gets a MyChart mobile SWI token for use for a Parent Proxy web session
	 *
	 * @param userContext Context of the User requesting the get token
	 * @param mode Mode the token is to be used with
	 * @param parameters URL Parameters
	 * @param access Access to the page this token will be used for
	 * @param websiteName Worded name of the website
	 * @param isExternal Whether this url is on an external website
	 * @param orgId Community Connect ID
	 * @return A GetLoginTokenResponse object that indicates the result of the get token operation
	 */
	@WebRequest(uriTemplate = "GetMyChartLoginTokenForNpp", serviceCategory = WebServiceCategory.MyChartMobile,
			myChartNamespace = MyChartNamespace.Namespace_2018)
	IWebService<GetLoginTokenResponse> getLoginTokenForNPP(@Context UserContext userContext,
	                                                       @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Mode") String mode,
	                                                       @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Parameters") List<Parameter> parameters,
	                                                       @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Access") String access,
	                                                       @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "WebsiteName") String websiteName,
	                                                       @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "IsExternal") boolean isExternal,
	                                                       @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "OrgID") String orgId);

	/**
	 * Gets a MyChart mobile SWI token for use for a direct patient web session
	 *
	 * @param patientContext Context of the Patient requesting the get token
	 * @param mode Mode the token is to be used with
	 * @param parameters URL Parameters
	 * @param access Access to the page this token will be used for
	 * @param websiteName Worded name of the website
	 * @param isExternal Whether this url is on an external website
	 * @param orgId Community Connect ID
	 * @return A GetLoginTokenResponse object that indicates the result of the get token operation
	 */
	@WebRequest(uriTemplate = "{PatientIndex}/GetMyChartLoginToken", serviceCategory = WebServiceCategory.MyChartMobile,
			myChartNamespace = MyChartNamespace.Namespace_2015)
	IWebService<GetLoginTokenResponse> getLoginTokenForPatient(@Context PatientContext patientContext,
	                                                           @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Mode") String mode,
	                                                           @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Parameters") List<Parameter> parameters,
	                                                           @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Access") String access,
	                                                           @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "WebsiteName") String websiteName,
	                                                           @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "IsExternal") boolean isExternal,
	                                                           @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "OrgID") String orgId);


	/**
	 * Provides the MyChart URL for a given Parent Proxy user
	 *
	 * @param userContext Context of the User requesting the MyChart URL
	 * @param mode Mode the URL should be used for
	 * @param websiteName Worded name of the location
	 * @param access Access to the location
	 * @param parameters URL parameters
	 *
	 * @return A GetMyChartUrlResponse object that describes a given MyChart page
	 */
	@WebRequest(uriTemplate = "GetMyChartUrl", serviceCategory = WebServiceCategory.MyChartMobile, myChartNamespace = MyChartNamespace.Namespace_2018)
	IWebService<GetMyChartUrlResponse> requestMyChartUrlForUser(@Context UserContext userContext,
	                                                            @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Mode") String mode,
	                                                            @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "WebsiteName") String websiteName,
	                                                            @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Access") String access,
	                                                            @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Parameters") List<Parameter> parameters);

	/**
	 * Provides the MyChart URL for a given patient
	 *
	 * @param patientContext PatientContext of the Patient requesting the MyChart URL
	 * @param mode Mode the URL should be used for
	 * @param websiteName Worded name of the location
	 * @param access Access to the location
	 * @param parameters URL parameters
	 *
	 * @return A GetMyChartUrlResponse object that describes a given MyChart page
	 */
	@WebRequest(uriTemplate = "GetMyChartUrl", serviceCategory = WebServiceCategory.MyChartMobile, myChartNamespace = MyChartNamespace.Namespace_2018)
	IWebService<GetMyChartUrlResponse> requestMyChartUrlForPatient(@Context PatientContext patientContext,
	                                                               @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Mode") String mode,
	                                                               @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "WebsiteName") String websiteName,
	                                                               @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Access") String access,
	                                                               @com.brivitra.patientengagement.core.webservice.annotation.Parameter(name = "Parameters") List<Parameter> parameters);
}
