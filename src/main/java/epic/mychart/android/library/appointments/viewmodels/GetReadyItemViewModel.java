package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Implementations are created by reflection, so each needs a public constructor with no
 * parameters.
 */
public interface GetReadyItemViewModel {
    /**
     * Updates the item based on the provided appointment context.
     * @param context The context for the appointment being displayed.
     */
    void updateFromAppointment(@NonNull AppointmentContext context);

    /**
     * Sets an object to send actions back to the item.
     * @param listener The listener object.
     */
    void setListener(@Nullable Object listener);
}
