package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The group of web services a {@link WebRequest} belongs to.
 */
public enum WebServiceCategory {
    /**
     * The mobile web services of the MyChart server.
     */
    MyChartMobile
}
