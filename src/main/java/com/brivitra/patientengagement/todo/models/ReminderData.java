package com.brivitra.patientengagement.todo.models;

/**
 * The state of the patient's reminder settings on the settings screen.
 */
public enum ReminderData {
    /** The settings are being loaded or saved. */
    LOADING,
    /** The settings are loaded and current. */
    COMPLETED,
    /** The settings could not be loaded. */
    FAILED
}
