package com.brivitra.patientengagement.core.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

/**
 * A representation of a user
 */
public interface IPEUser {

    /**
     * Retrieves a specific web token
     *
     * @param type type of token
     * @return the token
     */
    String getToken(TokenType type);

    /**
     * Sets a new web token
     *
     * @param value The new token string.
     * @param type The token type to set.
     */
    void setToken(String value, TokenType type);

    /**
     * Gets the Epic identifier for the user, as it is known by the Epic backend.
     *
     * @return the Epic identifier
     */
    String getIdentifier();

    /**
     * Gets the app identifier for the user.
     *
     * @return the identifier
     */
    String getAppID();

    /**
     * Gets the specific ID string for this user's device, if any.
     *
     * @return The device ID
     */
    String getDeviceID();

    /**
     * Gets the locale string.
     *
     * @return the locale string
     */
    String getLocaleString();

    /**
     * Determines if the user is in a timeout scenario
     *
     * @return true if yes, otherwise false
     */
    boolean isTimeout();

    /**
     * Gets the patient associated with the user.
     *
     * @return the patient, or null if there is none
     */
    @Nullable IPEPatient getPatient();

    /**
     * Checks if the user has access to the specified security point.
     *
     * @param securityPoint The security point to check.
     * @return {@code true} if and only if the user has access to the provided security point, {@code false} otherwise.
     */
    boolean hasSecurityPoint(@NonNull String securityPoint);
}
