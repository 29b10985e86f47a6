/*
 * Lists the namespace versions; None leaves the base url without a suffix.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The versioned namespace whose suffix is appended to the base url of a {@link WebRequest}.
 */
public enum MyChartNamespace {
    None,
    Namespace_2015,
    Namespace_2016,
    Namespace_2017,
    Namespace_2018,
    Namespace_2019
}
