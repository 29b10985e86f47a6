package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The format in which the parameters of a {@link WebRequest} are sent.
 */
public enum RequestFormat {
    /**
     * The default format of the service category, a json post body.
     */
    Default,
    /**
     * Parameters are sent as a json post body.
     */
    JSON,
    /**
     * Parameters are sent in the query string of a get request.
     */
    Get
}
