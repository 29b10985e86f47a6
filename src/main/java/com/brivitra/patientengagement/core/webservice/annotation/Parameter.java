package com.brivitra.patientengagement.core.webservice.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a parameter of a {@link WebRequest} method that is sent to the web service.
 */
@Documented
@Target(ElementType.PARAMETER)
public @interface Parameter {

    /**
     * Specifies the name under which the value is sent
     */
    String name();
}
