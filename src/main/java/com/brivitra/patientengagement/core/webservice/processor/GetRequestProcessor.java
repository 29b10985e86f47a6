package com.brivitra.patientengagement.core.webservice.processor;

import android.net.Uri;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts parameters into a query string for use in
 * get requests.
 *
 */
public class GetRequestProcessor implements IWebRequestProcessor {

    /**
     * Null until setRequestParameters is called. getQueryParams then returns an empty string.
     */
    private Map<String, Object> _parameters;
//CLOVER:OFF
    private final Uri.Builder _builder;
//CLOVER:ON
    /**
     * Constructor
     */
    public GetRequestProcessor()
    {
        _builder = new Uri.Builder();
    }
//CLOVER:OFF
    /**
     * Constructor that allows injection of the internal Uri.Builder
     */
//CLOVER:ON
    GetRequestProcessor(Uri.Builder builder){
        // The supplied builder is used as it is. Query parameters are appended after anything it
        // already holds.
        _builder = builder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRequestParameters(HashMap<String, Object> parameters) {
        _parameters = parameters;
    }

    /**
     * Returns all parameters from the set request parameters as a
     * url query parameter string.
     *
     * If request parameters are not set then this will return an empty string.
     *
     * If the parameters have not been properly encoded, then
     * a properly encoded string will be returned.
     */
    @Override
    public String getQueryParams() {
        if(_parameters == null) {
            return "";
        }

        // Each value goes through toString, so an Integer 5 is sent as "5". Parameter order
        // follows the map's iteration order.
        Uri.Builder builder = _builder.build().buildUpon();
        for(Map.Entry<String, Object> entry : _parameters.entrySet()){

            //we ask the builder to append the query parameters instead of doing it ourselves
            //because the builder will encode any part of the string that is not URL safe
            builder.appendQueryParameter( entry.getKey(), entry.getValue().toString() );
        }

        // Only the query part is returned, without a leading "?".
        return builder.build().getEncodedQuery();
    }

    /**
     * This method is irrelevant for Get Requests.
     *
     * @return null
     */
    @Override
    public String getMimeType() {
        // There is no body, so there is no content type to report.
        return null;
    }

    /**
     * Get requests have no body, so the length is always 0.
     *
     * @return 0
     */
    @Override
    public long getRequestLength() {
        return 0;
    }

    /**
     * This method returns false. Get Requests do not have post bodies.
     *
     * @return false
     */
    @Override
    public boolean hasPostBody() {
        return false;
    }

    /**
     * This method does nothing. Get requests do not have post bodies.
     */
    @Override
    public void setPostContent(OutputStream os) {
        //do nothing
    }
}
