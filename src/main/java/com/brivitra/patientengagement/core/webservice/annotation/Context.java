package com.brivitra.patientengagement.core.webservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the parameter of a {@link WebRequest} method that supplies the session context: the urls,
 * the authorization token, the locale and the device id of the request.
 */
@Documented
@Target(ElementType.PARAMETER)
public @interface Context {
}
