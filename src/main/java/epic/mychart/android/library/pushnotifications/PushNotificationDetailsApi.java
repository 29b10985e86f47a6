package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;

/**
 * An interface for calls made to the 2019 pushnotification/pushnotificationDetails web service.
 */

public interface PushNotificationDetailsApi {
    /**
     * Create a web service that calls the 2019 pushnotification/pushnotificationDetails web service.
     *
     * @param userContext The context of the current user.
     * @param pushNotificationID The ID of the push notification to get details for.
     * @return an IWebService that gets a {@link PushNotificationDetailsResponse}.
     */
    @WebRequest(
        myChartNamespace = MyChartNamespace.Namespace_2019,
        serviceCategory = WebServiceCategory.MyChartMobile,
        uriTemplate = "pushnotification/pushnotificationDetails"
    )
    IWebService<PushNotificationDetailsResponse> createDetailsService(
            @Context UserContext userContext,
            @Parameter(name = "PushNotificationID") String pushNotificationID
    );
}
