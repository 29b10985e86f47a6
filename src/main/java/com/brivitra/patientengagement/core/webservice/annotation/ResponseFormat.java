package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The format in which the response of a {@link WebRequest} is read.
 */
public enum ResponseFormat {
    /**
     * The default format of the service category, a json body.
     */
    Default,
    /**
     * The response body is a json object.
     */
    JSON
}
