package com.brivitra.patientengagement.core.webservice;

/**
 * Kinds of failure a web service call can report through {@link WebServiceFailedException}.
 */
public enum WebServiceExceptionType {
    /**
     * The request could not be built or written.
     */
    RequestParsingError,
    /**
     * The response could not be read or parsed.
     */
    ResponseParsingError,
    /**
     * The server reported an error.
     */
    WebServerError,
    /**
     * The call failed for any other reason, such as a lost connection.
     */
    WebUnknownError
}
