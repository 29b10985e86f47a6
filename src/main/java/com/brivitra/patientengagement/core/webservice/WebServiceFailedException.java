/*
 * Carries the kind of failure as the first part of the message, since the exception keeps no
 * separate type field.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * Describes why a web service call failed. The message starts with the kind of failure.
 */
public class WebServiceFailedException extends Exception {

    /**
     * Constructor
     *
     * @param exceptionType Kind of failure.
     */
    public WebServiceFailedException(WebServiceExceptionType exceptionType) {
        // String.valueOf turns a null type into the text "null".
        super(String.valueOf(exceptionType));
    }

    /**
     * Constructor
     *
     * @param exceptionType Kind of failure.
     * @param message       Details of the failure.
     */
    public WebServiceFailedException(WebServiceExceptionType exceptionType, String message) {
        // For example WebServerError and "HTTP 500 Internal Server Error" give "WebServerError:
        // HTTP 500 Internal Server Error".
        super(exceptionType + ": " + message);
    }

    /**
     * Constructor
     *
     * @param exceptionType Kind of failure.
     * @param cause         The exception that caused the failure.
     */
    public WebServiceFailedException(WebServiceExceptionType exceptionType, Throwable cause) {
        // The message holds the cause's toString, and the cause is kept for its stack trace.
        super(exceptionType + ": " + cause, cause);
    }
}
