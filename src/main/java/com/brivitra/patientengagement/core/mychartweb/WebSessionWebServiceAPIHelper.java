/*
 * Builds web-session requests, either for a login token or for a web URL, from the caller's
 * arguments. Both methods start from the arguments' parameter list and append a "lang" parameter
 * taken from the user's locale. They also read the organization's website name and send the mobile
 * access type. When the arguments carry no patient context they call the user-level endpoint,
 * otherwise the patient-level one. Each returns null without building a request if the user
 * context has no user.
 */
package com.brivitra.patientengagement.core.mychartweb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.webservice.IWebService;

import java.util.ArrayList;
import java.util.List;

public class WebSessionWebServiceAPIHelper {
    private static final String LANG_KEY = "lang";
    /**
     * Access-type value passed, as a string, with every request built here.
     */
    private static final String LOGIN_TOKEN_ACCESS_TYPE_MOBILE = "2";

    @Nullable
    static IWebService<GetLoginTokenResponse> getLoginToken(@NonNull MyChartWebArgs myChartWebArgs) {
        IWebSessionWebServiceAPI wsAPI = GeneratedWebSessionWebServiceAPI.getApi();
        List<Parameter> parameterList = myChartWebArgs.getParameters();
        // A null list becomes a new empty one so the language parameter can always be added.
        if (parameterList == null) {
            parameterList = new ArrayList<>();
        }

        IPEUser user = myChartWebArgs.getUserContext().getUser();
        if (user == null) {
            return null;
        }
        String localeString = user.getLocaleString();
        String lang = localeString;
        // A locale containing "mn" in any letter case is sent as a fixed language tag instead; any
        // other locale, for example "en-US", is sent unchanged.
        if(localeString.toLowerCase().contains("mn")){
            lang = "zz-Epic";
        }
        parameterList.add(new Parameter(LANG_KEY, lang));
        // Stays empty when the user context has no organization.
        String websiteName = "";
        IPEOrganization organization = myChartWebArgs.getUserContext().getOrganization();
        if (organization != null) {
            websiteName = organization.getWebsiteName();
        }
        if (myChartWebArgs.getPatientContext() == null) {
            return wsAPI.getLoginTokenForNPP(myChartWebArgs.getUserContext(), myChartWebArgs.getMode(), parameterList, LOGIN_TOKEN_ACCESS_TYPE_MOBILE, websiteName, false, "");
        } else {
            return wsAPI.getLoginTokenForPatient(myChartWebArgs.getPatientContext(), myChartWebArgs.getMode(), parameterList, LOGIN_TOKEN_ACCESS_TYPE_MOBILE, websiteName, false, "");
        }
    }

    @Nullable
    public static IWebService<GetMyChartUrlResponse> requestMyChartUrl(@NonNull MyChartWebArgs args) {
        IWebSessionWebServiceAPI wsAPI = GeneratedWebSessionWebServiceAPI.getApi();
        String websiteName = "";
        IPEOrganization organization = args.getUserContext().getOrganization();
        if (organization != null) {
            websiteName = organization.getWebsiteName();
        }
        // Same parameter handling as getLoginToken, except that the website name is read before
        // the user check and is passed ahead of the access type.
        List<Parameter> parameters = args.getParameters();
        if (parameters == null) {
            parameters = new ArrayList<>();
        }

        IPEUser user = args.getUserContext().getUser();
        if (user == null) {
            return null;
        }
        String localeString = user.getLocaleString();
        String lang = localeString;
        if(localeString.toLowerCase().contains("mn")){
            lang = "zz-Epic";
        }
        parameters.add(new Parameter(LANG_KEY, lang));
        if (args.getPatientContext() == null) {
            return wsAPI.requestMyChartUrlForUser(args.getUserContext(), args.getMode(), websiteName, LOGIN_TOKEN_ACCESS_TYPE_MOBILE, parameters);
        } else {
            return wsAPI.requestMyChartUrlForPatient(args.getPatientContext(), args.getMode(), websiteName, LOGIN_TOKEN_ACCESS_TYPE_MOBILE, parameters);
        }
    }
}
