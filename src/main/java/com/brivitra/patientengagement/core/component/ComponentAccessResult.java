package com.brivitra.patientengagement.core.component;

/**
 * The outcome of a component's access check.
 */
public enum ComponentAccessResult {
    /**
     * The user may use the component.
     */
    ACCESS_ALLOWED,
    /**
     * There is no logged-in user, patient or organization.
     */
    NOT_AUTHENTICATED,
    /**
     * The user or patient lacks a security point the component needs.
     */
    MISSING_SECURITY,
    /**
     * The server does not support a feature the component needs.
     */
    MISSING_SERVER_UPDATE,
    /**
     * Access could not be determined.
     */
    UNKNOWN_ERROR
}
