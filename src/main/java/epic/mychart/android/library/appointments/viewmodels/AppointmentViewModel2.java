package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Contract for appointment sections. Implementations here ignore listeners of the wrong type
 * rather than failing.
 */
public interface AppointmentViewModel2 {
    /**
     * Updates the section based on the provided section data.
     * @param sectionData The data for the appointment being displayed.
     */
    void updateAppointment(@NonNull SectionData sectionData);

    /**
     * Sets an object to send actions back to the item.
     * @param listener The listener object.
     */
    void setListener(@Nullable Object listener);
}
