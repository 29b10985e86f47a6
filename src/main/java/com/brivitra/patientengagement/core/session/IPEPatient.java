package com.brivitra.patientengagement.core.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

/**
 * A representation of a patient
 */
public interface IPEPatient {

    /**
     * Gets the Epic identifier for the patient, as it is known by the Epic backend.
     *
     * @return the Epic identifier
     */
    String getIdentifier();

    /**
     * The patient's full name.
     */
    @NonNull
    String getFullname();

    /**
     * The patient's nickname.
     */
    @NonNull
    String getNickname();

    /**
     * Gets the WPR identifier for the patient.
     *
     * @return the WPR identifier
     */
    @NonNull
    String getWPRID();

    /**
     * Gets the specified URL for the patient.
     *
     * @param type The type of web service
     * @return The URL of the specified web service
     */
    @Nullable
    String getWebServiceUrl(UrlType type);

    /**
     * Checks if the patient has access to the specified available security point.
     *
     * @param securityPoint The security point to check.
     * @return {@code true} if and only if the patient has access to the provided security point, {@code false} otherwise.
     */
    boolean hasSecurityPoint(@NonNull String securityPoint);

    /**
     * @return A list of alerts affecting this patient
     */
    List<? extends IPEAlert> getAlerts();

    /**
     * @return A string identifying the NOW context
     */
    @Nullable
    String getNowContextId();

    /**
     * @return True if the patient is admitted
     */
    boolean isAdmitted();

    /**
     * @return True if the patient is in the emergency department
     */
    boolean isInED();
}
