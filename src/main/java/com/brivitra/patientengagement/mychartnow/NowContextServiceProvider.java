/*
 * Builds the configured request for the Now current-context web service and hands it back
 * unstarted. A single lazily created NowContextWebService implementation builds each call from the
 * patient context. It picks the patient's own base URL or a default one, appends a fixed suffix
 * and, when available, a patient-index path. It then attaches the user agent, credentials, headers
 * and JSON request and response processors. The caller adds listeners and calls run, as
 * loadNowContext in MyChartNowComponentAPI does.
 */
package com.brivitra.patientengagement.mychartnow;

import android.net.Uri;

import androidx.annotation.Nullable;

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
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * Used by callers of the Now Context web service.
 */
public class NowContextServiceProvider {

    private static NowContextWebService instance;

    /**
     * The implementation is created on the first call and the same object is returned on every
     * later call.
     */
    public static NowContextWebService getInstance() {
        if (instance == null) {
            instance = new NowContextWebServiceImpl();
        }
        return instance;
    }

    private static class NowContextWebServiceImpl implements NowContextWebService {
        @Override
        public IWebService<NowInfo> createNowContextService(@Nullable final com.brivitra.patientengagement.core.session.PatientContext patientContext) {
            IWebService<NowInfo> service = new WebService<>();
            Uri.Builder builder = new Uri.Builder();
            // A null context or null patient skips the patient URL, so the default URL from
            // UrlProvider is used below.
            String urlString = (patientContext == null || patientContext.getPatient() == null) ? null : patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);

            if (StringUtils.isNullOrWhiteSpace(urlString)) {
                urlString = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The suffix is appended after the fallback, so both the patient URL and the default
            // URL get it.
            urlString += "_2018";
            builder.encodedPath(urlString);

            // The patient-index path is added only when the patient implements IPEPatientIndex;
            // otherwise the URL is just the base plus the suffix.
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                builder.appendEncodedPath(((IPEPatientIndex)patientContext.getPatient()).getPatientIndex()+"/Now/GetCurrentContext");
            }

            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // Without a user, no authorization, locale or device ID headers are sent.
            if (patientContext != null && patientContext.getUser() != null) {
                service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
                service.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
                service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            }
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The patient context is also passed to the response processor that parses the JSON
            // into NowInfo.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, NowInfo.class, patientContext));
            return service;
        }
    }
}
