package epic.mychart.android.library.appointments.Views;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;

/**
 * Implemented by views that take all their copay contract data from one view model.
 */
public interface CopayDetailContract {
    /**
     * Set the view model which contains the data for the view.
     * @param viewModel The view model.
     */
    void setViewModel(@NonNull final AppointmentViewModel3 viewModel);
}
