package com.brivitra.patientengagement.core.webservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What {@link WebServiceTask} needs to know to run a web service call and hand back its result.
 *
 * @param <T> Type of response we're expecting.
 */
public interface IWebServiceTaskDescriptor<T> {

    /**
     * @return The url of the call, without the query string.
     */
    String getUrl();

    /**
     * @return The query string without a leading "?", or null or empty when there is none.
     */
    String getQueryParams();

    /**
     * @return The request headers by name.
     */
    HashMap<String, String> getRequestHeaders();

    /**
     * @return True if the call posts a body.
     */
    boolean hasPostBody();

    /**
     * @return The length of the post body in bytes.
     */
    long getRequestLength();

    /**
     * Writes the post body.
     *
     * @param out Stream of the request.
     */
    void populateRequestContent(OutputStream out) throws WebServiceFailedException;

    /**
     * Reads the response.
     *
     * @param in           Stream of the response body.
     * @param headerFields Headers of the response.
     * @return The response object.
     */
    T handleResponseContent(InputStream in, Map<String, List<String>> headerFields) throws WebServiceFailedException;

    /**
     * Called on the main thread with the response of a call that completed.
     */
    void onComplete(T response);

    /**
     * Called on the main thread when the call failed.
     */
    void onError(WebServiceFailedException webServiceFailedException);
}
