/*
 * Lists the base url types; None loads no base url.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The type of base url that is loaded from UrlProvider for a {@link WebRequest}.
 */
public enum UrlType {
    None,
    /**
     * The base url of the Interconnect web services.
     */
    Interconnect
}
