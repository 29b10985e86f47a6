/*
 * Maps the format enums of a web request to fresh processor instances, so each web service gets
 * processors of its own that carry no state from another call. Callers use the two static methods
 * and never create an instance. The request format picks between a query-string processor and a
 * json post-body processor. The response side always builds the same json processor, and it gets
 * the class to read into and the context whose token it may update.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

/**
 * Hands out the request and response processors for the formats declared on a web request.
 */
public class WebProcessorProvider {

    private WebProcessorProvider() {
    }

    /**
     * Gets a new request processor.
     *
     * @param requestFormat Format of the request. Get sends the parameters in the query string,
     *                      JSON and Default in a json post body.
     * @return A new request processor.
     */
    public static IWebRequestProcessor getRequestProcessor(RequestFormat requestFormat) {
        // Only Get sends its parameters in the url; a null format goes on to the json processor
        // below.
        if (requestFormat == RequestFormat.Get) {
            return new GetRequestProcessor();
        }
        // Default and JSON, and any format added later, post a json body.
        return new JsonRequestProcessor();
    }

    /**
     * Gets a new response processor.
     *
     * @param responseFormat Format of the response. JSON and Default read a json body.
     * @param type           Class the response is read into.
     * @param context        Context whose user token is updated from the response, or null.
     * @param <T>            Type of the response.
     * @return A new response processor.
     */
    public static <T> IWebResponseProcessor<T> getResponseProcessor(ResponseFormat responseFormat, Class<T> type,
                                                                   UserContext context) {
        // Returns a new processor every time, bound to the given class and context.
        return new MyChartJsonResponseProcessor<>(type, context);
    }
}
