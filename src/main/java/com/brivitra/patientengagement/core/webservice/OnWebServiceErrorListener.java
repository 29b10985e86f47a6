package com.brivitra.patientengagement.core.webservice;

/**
 * Receives the failure of a web service, on the main thread.
 */
public interface OnWebServiceErrorListener {

    /**
     * Called when the web service failed.
     *
     * @param exception Exception describing the failure.
     */
    void onWebServiceError(WebServiceFailedException exception);
}
