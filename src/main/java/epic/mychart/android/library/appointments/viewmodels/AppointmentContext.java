/*
 * Wraps the appointment being shown, so each Get Ready item's eligibility check and view model
 * update receive it through one argument type.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Provides the context needed for arguments for GetReadyItemViewModel's.
 */
public class AppointmentContext {

    @NonNull
    public Appointment appointment;

    public AppointmentContext(@NonNull Appointment appointment) {
        this.appointment = appointment;
    }
}
