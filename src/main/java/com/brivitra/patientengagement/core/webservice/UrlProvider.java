package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The UrlProvider provides the endpoints for webservice calls.
 */

public class UrlProvider {

    private static UrlProvider _instance;

    private final Map<UrlType, String> _urls;

    private UrlProvider() {
        _urls = new HashMap<>();
    }

    /**
     * Gets the singleton instance. We don't use sessions for url Providers because this might be used outside the context of an org.
     * @return UrlProvider instance.
     */
    public static UrlProvider getInstance() {
        // Created on first call and kept for the process, so urls set once are seen by every later
        // caller.
        if (_instance == null) {
            _instance = new UrlProvider();
        }

        return _instance;
    }

    /**
     * Sets the endpoint for the given type of urls.
     * @param urlType Type of endpoints to set.
     * @param value Endpoint to populate into the endpoints.
     */
    public void setUrl(UrlType urlType, String value) {
        // A later call for the same type replaces the earlier value. Storing null makes getUrl
        // return null.
        _urls.put(urlType, value);
    }

    /**
     * Gets the endpoint.
     * @param urlType Type of endpoints to get.
     * @return The string representation of the endpoint url, or null.
     */
    public String getUrlString(UrlType urlType) {
        return _urls.get(urlType);
    }

    /**
     * Gets the url with error handling.
     * @param urlType Type of endpoints to get.
     * @return The endpoint URL, or null if it is missing or malformed.
     */
    public URL getUrl(UrlType urlType) {
        String urlString = getUrlString(urlType);

        if (StringUtils.isNullOrWhiteSpace(urlString)) {
            return null;
        }

        URL result = null;

        // A malformed string gives null, exactly like a missing or blank one, so callers cannot
        // tell the two apart.
        try {
            result = new URL(urlString);
        } catch (MalformedURLException ignored) {
        }

        return result;
    }
}
