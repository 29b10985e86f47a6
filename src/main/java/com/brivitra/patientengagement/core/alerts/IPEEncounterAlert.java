package com.brivitra.patientengagement.core.alerts;

/**
 * An alert that belongs to an encounter.
 */
public interface IPEEncounterAlert extends IPEAlert {

    /**
     * @return The number of alerts for the encounter
     */
    int getEncounterAlertCount();

    /**
     * @return The contact serial number of the encounter the alert belongs to
     */
    String getEncounterCSN();
}
