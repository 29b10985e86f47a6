package com.brivitra.patientengagement.core.webservice;

/**
 * Receives the response of a web service that completed, on the main thread.
 *
 * @param <T> Type of the response.
 */
public interface OnWebServiceCompleteListener<T> {

    /**
     * Called when the web service completed.
     *
     * @param response Deserialized response.
     */
    void onWebServiceComplete(T response);
}
