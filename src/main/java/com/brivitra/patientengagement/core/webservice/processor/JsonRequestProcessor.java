package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * JsonRequestProcessor provides functionality for sending request
 * parameters in a json format.
 *
 */
public class JsonRequestProcessor implements IWebRequestProcessor {

    private static final String MIME_TYPE_JSON = "application/json";

    private Map<String, Object> _parameters;

    /**
     * Cached UTF-8 body. Null means it has to be rebuilt from _parameters.
     */
    private byte[] _requestData;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRequestParameters(HashMap<String, Object> parameters) {
        // Clearing the cache makes the next getRequestLength rebuild the body from the new
        // parameters.
        _parameters = parameters;

        // mark that we will need to write all the data again
        _requestData = null;
    }

    /**
     * Returns the length of this request body in bytes
     *
     * @return length in bytes
     */
    @Override
    public long getRequestLength() {
        if(_requestData == null) {
            writeRequestData();
        }

        // Still null if writeRequestData could not encode the body, so the length is reported as
        // 0.
        return _requestData == null ? 0 : _requestData.length;
    }

    /**
     * This method returns the mimeType for json post requests.
     */
    @Override
    public String getMimeType() {
        return MIME_TYPE_JSON;
    }

    /**
     * This method always returns null as the java function always writes to the post
     * body
     *
     * @return null
     */
    @Override
    public String getQueryParams() {
        return null;
    }

    /**
     * This method returns true. Post requests always have bodies.
     *
     * @return true
     */
    @Override
    public boolean hasPostBody() {
        return true;
    }

    /**
     * Generates the json request and puts into the output stream.
     */
    @Override
    public void setPostContent(OutputStream os) throws WebServiceFailedException {
        // Rebuilt on every call, not read from the cache. With unchanged parameters the bytes
        // match the length reported earlier.
        writeRequestData();

        try {
            BufferedOutputStream buffOs = new BufferedOutputStream(os);
            buffOs.write(_requestData);
            // Closing the buffer flushes its bytes to os. The finally block closes os again.
            buffOs.close();

        } catch (IOException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.RequestParsingError, e);

        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs _parameters to be set, because its key set is read directly. Entries with null values
     * are left out. Entries a=1 and b="x" are written as one object, {"a":1,"b":"x"}.
     */
    private void writeRequestData() {
        final Gson gson = GsonUtil.getGson();

        StringBuilder jsonStringBuilder = new StringBuilder("{");

        Object currentObj;

        for (String key : _parameters.keySet()) {
            currentObj = _parameters.get(key);
            if (null != currentObj) {
                if (jsonStringBuilder.length() > 1) {
                    jsonStringBuilder.append(",");
                }
                jsonStringBuilder.append("\"");
                jsonStringBuilder.append(key);
                jsonStringBuilder.append("\":");
                jsonStringBuilder.append(gson.toJson(currentObj));
            }
        }
        jsonStringBuilder.append("}");

        String jsonData = jsonStringBuilder.toString();

        try {
            // The length is counted in encoded bytes, so "é" counts as 2.
            _requestData = jsonData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
