package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

/**
 * A web service call, set up fluently and started with {@link #run()}.
 *
 * @param <T> Type of response we're expecting.
 */
public interface IWebService<T> {

    /**
     * Sets the listener to be called when the call gets a response.
     */
    IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> onWebServiceCompleteListener);

    /**
     * Sets the listener that will receive errors of the call.
     */
    IWebService<T> setErrorListener(OnWebServiceErrorListener onWebServiceErrorListener);

    /**
     * Adds a parameter that the request processor sends.
     */
    IWebService<T> addParameter(String key, Object value);

    /**
     * Adds a request header.
     */
    IWebService<T> addHeader(String key, String value);

    /**
     * Sets the url of the call.
     */
    IWebService<T> setUrl(String url);

    /**
     * Sets the processor that writes the request.
     */
    IWebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor);

    /**
     * Sets the processor that reads the response.
     */
    IWebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor);

    /**
     * Sets the Authorization header.
     */
    IWebService<T> setAuthorization(String authorization);

    /**
     * Sets the User-Agent header.
     */
    IWebService<T> setUserAgent(String userAgent);

    /**
     * Starts the call off the main thread. The listeners are called on the main thread.
     */
    void run();
}
