package com.brivitra.patientengagement.core.webservice.processor;

import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;

/**
 * Parses a response as a json object.
 *
 * @param <T> the object that this response is being parsed into
 */
public class MyChartJsonResponseProcessor<T> implements IWebResponseProcessor<T> {

    /**
     * Response header that carries a refreshed token.
     */
    private static final String NEW_TOKEN_HEADER_KEY = "X-Epic-Authenticator";
    private static final String MIME_TYPE_JSON = "application/json";

    private Class<T> _type;
    /**
     * Null when built with the one-argument constructor. Tokens in the headers are then ignored.
     */
    private UserContext _context;

    /**
     * Constructor
     */
    public MyChartJsonResponseProcessor(Class<T> type) {
        setResponseType(type);
    }

    /**
     * Constructor
     *
     * @param context The {@link UserContext} from which to update the User Token, if there is one
     */
    public MyChartJsonResponseProcessor(Class<T> type, UserContext context) {
        this(type);
        _context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setResponseType(Class<T> type) {
        _type = type;
    }

    /**
     * Parses the Http response into an object
     *
     * @param response a stream that contains a Json string of the response object
     * @return the object that corresponds to this response
     */
    @Override
    public T getResponse(InputStream response, Map<String, List<String>> headers)
            throws WebServiceFailedException {

        // The token is handed off before the body is parsed, so it is stored even if parsing later
        // throws.
        final String newToken = getNewAuthenticationToken(headers);
        if (!StringUtils.isNullOrWhiteSpace(newToken) && _context != null && _context.getUser() != null) {
            // setToken runs later on the main thread. A caller reading the token right after this
            // method returns may still see the old one.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    _context.getUser().setToken(newToken, TokenType.MyChart);
                }
            });
        }

        T responseObj;

        final Gson gson = GsonUtil.getGson();

        final Reader in = new BufferedReader( new InputStreamReader( response ) );

        try{
            // The whole body is mapped to _type directly. There is no envelope and no error-field
            // check as in the bedside processor.
            responseObj = gson.fromJson(in, _type );
        }catch(JsonSyntaxException | JsonIOException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        }finally{
            try {
                // A failure to close is printed, not thrown, so a parsed result is still returned.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return responseObj;
    }

    /**
     * Gets a new authentication token from a web service call's response headers
     *
     * @param headers the headers from a web service call's response
     * @return the new authentication token, or null if one could not be found.
     */
    private String getNewAuthenticationToken(Map<String, List<String>> headers) {
        // The key is matched exactly, case included. If the header repeats, only its first value
        // is used.
        if (headers != null && headers.containsKey(NEW_TOKEN_HEADER_KEY)) {
            List<String> newToken = headers.get(NEW_TOKEN_HEADER_KEY);
            if (newToken != null && !newToken.isEmpty()) {
                return newToken.get(0);
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMimeType() {
        return MIME_TYPE_JSON;
    }
}
