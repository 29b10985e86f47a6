/*
 * Supplies a single, lazily created DocumentService. Its createService assembles a configured
 * WebService for fetching one document: the URL, user agent, MyChart token authorization, locale
 * and device headers, JSON processors and the DcsId parameter. The returned service is not run
 * here; the caller attaches listeners and runs it.
 */
package epic.mychart.android.library.documentcenter;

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

public class DocumentServiceProvider {

    /**
     * The implementation is created on the first call and reused on every later call.
     */
    public static DocumentService getInstance() {
        if (instance == null) {
            instance = new DocumentServiceImpl();
        }
        return instance;
    }

    private static DocumentService instance;

    private static class DocumentServiceImpl implements DocumentService {

        @Override
        public IWebService<DocumentResponse> createService(PatientContext patientContext, String dcsId) {
            IWebService<DocumentResponse> service = new WebService<>();
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            // The patient's own Interconnect URL is preferred. A null or whitespace-only value
            // falls back to the app-wide Interconnect URL.
            if(patientContext != null && patientContext.getPatient() != null) {
                baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The "_2019" suffix matches the 2019 namespace named in DocumentService's annotation.
            // For example, base "B" with patient index 4 gives the path
            // "B_2019/4/Document/getDocument".
            builder.encodedPath(baseUrl + "_2019");
            // Append patient index
            if(patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                builder.appendEncodedPath(((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() + "/Document/getDocument");
            }

            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // The authorization value is the literal scheme "MyChart", a space, and the user's
            // MyChart token.
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, DocumentResponse.class, patientContext));
            // The value is added as a parameter named DcsId, matching the @Parameter name in
            // DocumentService.
            service.addParameter("DcsId",dcsId);
            return service;
        }
    }
}
