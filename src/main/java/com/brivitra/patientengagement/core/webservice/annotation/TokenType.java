package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The type of authentication token sent in the header of a {@link WebRequest}.
 */
public enum TokenType {
    /**
     * The default token of the service category, the MyChart token.
     */
    Default,
    /**
     * The MyChart token, sent as "MyChart &lt;token&gt;".
     */
    MyChart
}
