package epic.mychart.android.library.api.geolocation;

import java.util.Date;

import epic.mychart.android.library.api.patient.IWPPatient;

/**
 * Contains data about an upcoming appointment whose location is monitored for arrival.
 */
public interface IWPAppointment {
    /**
     * Returns the contact serial number that identifies the appointment.
     * @return the CSN of the appointment.
     */
    String getCsn();

    /**
     * Returns the time from which an arrival at the appointment location is reported.
     * @return the start time of the monitored period.
     */
    Date getStartTime();

    /**
     * Returns the patient the appointment belongs to.
     * @return the patient of the appointment, or null if the account is not loaded.
     */
    IWPPatient getPatient();
}
