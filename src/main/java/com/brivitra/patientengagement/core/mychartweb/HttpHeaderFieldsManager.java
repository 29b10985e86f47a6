package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Contains a collection of header fields and their associated values.
 */
public class HttpHeaderFieldsManager {

    /**
     * Process-wide singleton; the map is not synchronized.
     */
    private final static HttpHeaderFieldsManager ourInstance = new HttpHeaderFieldsManager();
    private final Map<String, String> _headerFields;

    public static HttpHeaderFieldsManager getInstance() {
        return ourInstance;
    }

    private HttpHeaderFieldsManager() {
        _headerFields = new HashMap<>();
    }

    /**
     * @param key   The name of the HTTP header attribute
     * @param value The value to associate with the attribute
     */
    public boolean setHttpHeaderField(String key, String value) {
        // Blank keys or values are refused and false is returned. An allowed key overwrites any
        // earlier value.
        if (!StringUtils.isNullOrWhiteSpace(key) && !StringUtils.isNullOrWhiteSpace(value)) {
            if (isHttpHeaderFieldAllowed(key)) {
                _headerFields.put(key, value);
                return true;
            }
        }

        return false;
    }

    /**
     * @param key The name of the HTTP header attribute
     */
    public void removeHttpHeaderField(String key) {
        if (!StringUtils.isNullOrWhiteSpace(key)) {
            // Removal needs the exact stored key; a key differing in case or spacing is not
            // removed.
            _headerFields.remove(key);
        }

    }

    public void removeAllHttpHeaderFields() {
        _headerFields.clear();
    }

    public Map<String, String> getAllHttpHeaderFields() {
        // Returns a copy, so callers cannot change the stored fields through the result.
        return new HashMap<>(_headerFields);
    }

    /**
     * @param key The name of the HTTP header attribute
     */
    public boolean isHttpHeaderFieldAllowed(String key) {
        if (StringUtils.isNullOrWhiteSpace(key)) {
            return false;
        }

        // The check ignores case and surrounding spaces, so " X-EPIC-Foo" and "User-Agent" are
        // refused. These match the X-Epic headers and user agent set by the web-service requests.
        String formattedKey = key.toLowerCase(Locale.US).trim();
        return !(formattedKey.startsWith("x-epic") || formattedKey.startsWith("epic") || formattedKey.equals("user-agent"));
    }
}
