/*
 * Runs one HTTP call on an AsyncTask. The descriptor supplies the url, headers and body and parses
 * the response in the background. Any failure is stored rather than thrown, and the descriptor
 * hears the result on the main thread. onPostExecute sends it to onError or to onComplete.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs a web service call off the main thread over HttpURLConnection and hands its result to the
 * descriptor on the main thread.
 *
 * @param <T> Type of response we're expecting.
 */
class WebServiceTask<T> extends AsyncTask<IWebServiceTaskDescriptor<T>, Void, T> {

    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the background writes
     * visible on the main thread.
     */
    private IWebServiceTaskDescriptor<T> _descriptor;
    private WebServiceFailedException _exception;

    @SafeVarargs
    @Override
    protected final T doInBackground(IWebServiceTaskDescriptor<T>... descriptors) {
        // Only the first descriptor is used; calling execute with none throws, because this line
        // sits outside the try.
        _descriptor = descriptors[0];
        HttpURLConnection connection = null;
        try {
            String url = _descriptor.getUrl();
            String query = _descriptor.getQueryParams();
            if (!StringUtils.isNullOrWhiteSpace(query)) {
                url += (url.contains("?") ? "&" : "?") + query;
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            for (Map.Entry<String, String> header : _descriptor.getRequestHeaders().entrySet()) {
                // A processor without a mime type (a get request) leaves its header out.
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            if (_descriptor.hasPostBody()) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The body written next must be exactly this many bytes, or the connection fails
                // the request.
                connection.setFixedLengthStreamingMode(_descriptor.getRequestLength());
                _descriptor.populateRequestContent(connection.getOutputStream());
            } else {
                connection.setRequestMethod("GET");
            }

            int responseCode = connection.getResponseCode();
            // Only 2xx passes: 204 is accepted, while 301, 304 and 404 all become WebServerError.
            if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new WebServiceFailedException(WebServiceExceptionType.WebServerError,
                        "HTTP " + responseCode + " " + connection.getResponseMessage());
            }

            // Header names are case-insensitive in HTTP, so they are looked up that way.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection puts the status line under a null key, and a TreeMap with this
                // comparator cannot hold a null key.
                if (header.getKey() != null) {
                    headers.put(header.getKey(), new ArrayList<>(header.getValue()));
                }
            }

            InputStream in = connection.getInputStream();
            try {
                // The stream is closed even when the parser throws.
                return _descriptor.handleResponseContent(in, headers);
            } finally {
                in.close();
            }
        } catch (WebServiceFailedException e) {
            _exception = e;
        } catch (IOException | RuntimeException e) {
            // Lost connections, bad urls and parser crashes all end up as WebUnknownError, so the
            // descriptor never sees a raw exception.
            _exception = new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Null is what onPostExecute receives on every failure path; _exception tells it apart
        // from a null response.
        return null;
    }

    @Override
    protected void onPostExecute(T response) {
        // An error wins, so onComplete never runs after a failure.
        if (_exception != null) {
            _descriptor.onError(_exception);
        } else {
            _descriptor.onComplete(response);
        }
    }
}
