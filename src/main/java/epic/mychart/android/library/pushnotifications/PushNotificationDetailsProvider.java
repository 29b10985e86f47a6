/*
 * Supplies the implementation behind the push notification details API by building each web
 * request by hand. getDetailsApi keeps one implementation in a static field, and each
 * createDetailsService call returns a new, unrun web service with URL, auth, headers, JSON
 * processors and the notification ID already set; the caller attaches listeners and runs it.
 */
package epic.mychart.android.library.pushnotifications;

import android.net.Uri;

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

/**
 * A class that provides the {@link PushNotificationDetailsApi}.
 */

public class PushNotificationDetailsProvider {
    /**
     * Shared by all callers; stays null until the first getDetailsApi call.
     */
    private static PushNotificationDetailsApi detailsApi;

    /**
     * Get the push notification details web service API to run web requests.
     *
     * @return the push notification details web service API.
     */
    public static PushNotificationDetailsApi getDetailsApi() {
        // The implementation is created on first use; later calls return that same instance.
        if (detailsApi == null) {
            detailsApi = new PushNotificationDetailsApiImpl();
        }

        return detailsApi;
    }

    private static class PushNotificationDetailsApiImpl implements PushNotificationDetailsApi {

        @Override
        public IWebService<PushNotificationDetailsResponse> createDetailsService(UserContext userContext, String pushNotificationID) {
            // A fresh service per call, so listeners set on one request do not carry over to
            // another.
            IWebService<PushNotificationDetailsResponse> accessDetailsWebService = new WebService<>();

            Uri.Builder uriBuilder = new Uri.Builder();
            // The base Interconnect URL gets "_2019" appended, selecting the 2019 namespace; as an
            // encoded path, it is not escaped again.
            uriBuilder.encodedPath(UrlProvider.getInstance().getUrlString(UrlType.Interconnect) + "_2019");
            uriBuilder.appendEncodedPath("pushnotification/pushnotificationDetails");

            accessDetailsWebService.setUrl(uriBuilder.build().toString());
            accessDetailsWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // Reads the user's MyChart token, so userContext must carry a user with one.
            accessDetailsWebService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            accessDetailsWebService.addHeader("X-Epic-Locale", userContext.getUser().getLocaleString());
            accessDetailsWebService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
            accessDetailsWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            accessDetailsWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, PushNotificationDetailsResponse.class, userContext));
            // The notification ID is sent as a request parameter in the JSON request body.
            accessDetailsWebService.addParameter("PushNotificationID", pushNotificationID);

            return accessDetailsWebService;
        }
    }
}
