package com.brivitra.patientengagement.core.webservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Specifies that the web request that the parent method starts is part of a group via a service category and that different parameters are required for the call.
 */
@Documented
@Target(ElementType.METHOD)
public @interface WebRequest {

    /**
     * Specifies which web service category this request is for
     */
    WebServiceCategory serviceCategory();

    /**
     * Specifies the format of the web service's request
     */
    RequestFormat requestFormat() default RequestFormat.Default;

    /**
     * Specifies the format of the web service's response
     */
    ResponseFormat responseFormat() default ResponseFormat.Default;

    /**
     * Specifies the type of authentication token used in the request header
     */
    TokenType authTokenType() default TokenType.Default;

    /**
     * Specifies the type of Url that should be loaded from UrlProvider
     */
    UrlType urlType() default UrlType.None;

    /**
     * Specifies the namespace to use when providing a url for this request when using MyChartUrlTemplate
     */
    MyChartNamespace myChartNamespace() default MyChartNamespace.None;

    /**
     * Specifies the uri template for the request
     */
    String uriTemplate();
}
