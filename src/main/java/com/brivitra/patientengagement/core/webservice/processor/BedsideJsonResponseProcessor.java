/*
 * Reads a JSON envelope object from the response stream name by name. An ErrorMessage value is
 * kept, three informational members are read and dropped, Response is parsed into the configured
 * class with the shared Gson, and any other or null-valued member is skipped. Stream and syntax
 * failures become a ResponseParsingError. A non-null ErrorMessage becomes a WebServerError only
 * after the whole object is read and the reader closed, so it overrides a parsed Response.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * Parses a response as a json object. Checks the response for error messages as well
 *
 * @param <T> the object that this response is being parsed into
 */
public class BedsideJsonResponseProcessor<T> implements IWebResponseProcessor<T> {

    /**
     * Member names of the envelope object, matched case-sensitively by the switch below.
     */
    private static final String WEB_SERVER_ERROR_MESSAGE = "ErrorMessage";
    private static final String PATIENT_FRIENDLY_MESSAGE = "PatientFriendlyMessage";
    private static final String PATIENT_FRIENDLY_MESSAGE_STR_ID = "PatientFriendlyMessageStringId";
    private static final String STACK_TRACE = "StackTrace";
    private static final String RESPONSE = "Response";

    /**
     * Class the Response member is parsed into; when null the member is skipped and getResponse
     * returns null.
     */
    private Class<T> _type;

    /**
     * Constructor
     */
    public BedsideJsonResponseProcessor(Class<T> type) {
        setResponseType(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setResponseType(Class<T> type) {
        _type = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getResponse(InputStream response, Map<String, List<String>> headers) throws WebServiceFailedException {

        // Stays null when Response is absent or null, and that null is returned.
        T responseObj = null;
        String errorMessage = null;

        JsonReader reader = null;

        try {

            final Gson gson = GsonUtil.getGson();

            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(response));

            reader = new JsonReader(in);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A null value is skipped whatever its name, so "ErrorMessage": null is not
                // treated as an error.
                if (reader.peek() != JsonToken.NULL) {
                    switch (name) {
                        case WEB_SERVER_ERROR_MESSAGE:
                            // With duplicate ErrorMessage members the last one wins.
                            errorMessage = reader.nextString();
                            break;
                        case PATIENT_FRIENDLY_MESSAGE:
                            // These values must still be consumed to move the reader to the next
                            // name.
                            reader.nextString();
                            break;
                        case PATIENT_FRIENDLY_MESSAGE_STR_ID:
                            reader.nextString();
                            break;
                        case STACK_TRACE:
                            reader.nextString();
                            break;
                        case RESPONSE:
                            if (_type != null) {
                                // fromJson reads exactly this one value from the shared reader,
                                // leaving the loop at the next name.
                                responseObj = gson.fromJson(reader, _type);
                            } else {
                                reader.skipValue();
                            }
                            break;
                        default:
                            reader.skipValue();
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

        } catch (IOException | JsonSyntaxException | JsonIOException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        } finally {
            if (reader != null) {
                try {
                    // Closing the JsonReader also closes the wrapped readers and the response
                    // stream; a failure here is only printed.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Example: {"ErrorMessage":"x","Response":{}} parses both members, then throws a
        // WebServerError carrying "x".
        if (errorMessage != null) {
            throw new WebServiceFailedException(WebServiceExceptionType.WebServerError, errorMessage);
        }

        return responseObj;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMimeType() {
        return "application/json";
    }
}
