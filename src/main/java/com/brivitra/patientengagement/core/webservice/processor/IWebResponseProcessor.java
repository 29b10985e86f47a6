package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Turns the response of a web service into an object.
 *
 * @param <T> Type of the response object.
 */
public interface IWebResponseProcessor<T> {

    /**
     * Sets the class the response is read into.
     *
     * @param type Class of the response.
     */
    void setResponseType(Class<T> type);

    /**
     * Reads the response.
     *
     * @param response Stream of the response body.
     * @param headers  Headers of the response.
     * @return The response object.
     * @throws WebServiceFailedException if the response could not be read.
     */
    T getResponse(InputStream response, Map<String, List<String>> headers) throws WebServiceFailedException;

    /**
     * @return The mime type the processor accepts.
     */
    String getMimeType();
}
