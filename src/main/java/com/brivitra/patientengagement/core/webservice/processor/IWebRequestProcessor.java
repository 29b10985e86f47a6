package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.OutputStream;
import java.util.HashMap;

/**
 * Turns the parameters of a web service into its request: a query string or a post body.
 */
public interface IWebRequestProcessor {

    /**
     * Sets the parameters to send.
     *
     * @param parameters Parameters by name.
     */
    void setRequestParameters(HashMap<String, Object> parameters);

    /**
     * @return The parameters as a url query string without a leading "?", or null if they go in the body.
     */
    String getQueryParams();

    /**
     * @return The mime type of the post body, or null if there is none.
     */
    String getMimeType();

    /**
     * @return The length of the post body in bytes.
     */
    long getRequestLength();

    /**
     * @return True if the request has a post body.
     */
    boolean hasPostBody();

    /**
     * Writes the post body to the stream.
     *
     * @param os Stream of the request.
     * @throws WebServiceFailedException if the body could not be written.
     */
    void setPostContent(OutputStream os) throws WebServiceFailedException;
}
