/*
 * Adds the appointment type to a fast pass offer alert.
 */
package epic.mychart.android.library.api.alerts;

/**
 * Alert about fast pass offer, with the details the server sent for it.
 */
public interface IWPFastPassOfferAlert extends IWPAlert {
    String getAppointmentType();
}
