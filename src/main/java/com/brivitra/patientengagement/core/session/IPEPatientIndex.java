package com.brivitra.patientengagement.core.session;

/**
 * A patient that is known to the server by an index in the user's list of patients, used in the
 * "{PatientIndex}" segment of web service urls.
 */
public interface IPEPatientIndex {

    /**
     * @return The patient's index.
     */
    int getPatientIndex();
}
