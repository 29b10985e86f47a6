/*
 * Supplies a lazily created, shared ScreeningsWebService whose one implementation builds a JSON
 * web service for fetching a patient's screenings. The URL starts from the patient's Interconnect
 * URL, or the app-wide one when the patient has none, and gets the "_2019" suffix. The patient
 * index and "/Screenings" are then appended when the patient exposes an index. Headers carry the
 * user's MyChart token, locale and device ID.
 */
package epic.mychart.android.library.screenings;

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

import epic.mychart.android.library.healthsummary.ScreeningList;

public class ScreeningsServiceProvider
{
    private static ScreeningsWebService service;

    public static ScreeningsWebService getInstance()
    {
        // Created on the first call and returned unchanged on every later call.
        if (service == null)
        {
            service = new DefaultScreeningsService();
        }
        return service;
    }

    private static class DefaultScreeningsService implements ScreeningsWebService
    {
        @Override
        public IWebService<ScreeningList> createService(PatientContext patientContext)
        {
            IWebService<ScreeningList> service = new WebService<>();

            Uri.Builder uriBuilder = new Uri.Builder();
            String patientIcUrl = null;
            if (patientContext != null && patientContext.getPatient() != null)
            {
                patientIcUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
            }
            // Falls back to the URL provider when the patient is missing or its URL is null or
            // blank.
            if (StringUtils.isNullOrWhiteSpace(patientIcUrl))
            {
                patientIcUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // encodedPath takes the string as already encoded. For a base ending in "Interconnect"
            // and patient index 7, the path becomes "Interconnect_2019/7/Screenings", since
            // appendEncodedPath adds the separating slash.
            uriBuilder.encodedPath(patientIcUrl + "_2019");
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex)
            {
                uriBuilder.appendEncodedPath(((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "/Screenings");
            }

            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // Responses are parsed as JSON into a ScreeningList, with the patient context passed
            // through to the processor.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ScreeningList.class, patientContext));
            return service;
        }
    }
}
