package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.alerts.IPEEncounterAlert;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

/**
 * A representation of an encounter (a hospital stay or visit) of a patient
 */
public interface IPEEncounter {

    /**
     * Gets the Epic identifier for the encounter, as it is known by the Epic backend.
     *
     * @return the Epic identifier
     */
    String getIdentifier();

    /**
     * Gets the identifier for the encounter that is unique across organizations.
     *
     * @return the universal identifier
     */
    String getUniversalIdentifier();

    /**
     * Gets the specified URL for the encounter.
     *
     * @param urlType The type of web service
     * @return The URL of the specified web service
     */
    String getWebServiceUrl(UrlType urlType);

    /**
     * @param patient The patient of the encounter
     * @return The encounter alerts of the patient
     */
    List<IPEEncounterAlert> getAlerts(IPEPatient patient);

    /**
     * @return A string identifying the NOW context of the encounter
     */
    String getNowContext();
}
