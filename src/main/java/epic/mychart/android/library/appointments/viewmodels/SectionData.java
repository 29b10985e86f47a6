package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Holds all the data for a section view.
 */
public class SectionData {
    @NonNull
    public final Appointment appointment;
    /**
     * Wraps the one appointment that every section check and update reads.
     */
    public SectionData(@NonNull final Appointment appointment) {
        this.appointment = appointment;
    }
}
