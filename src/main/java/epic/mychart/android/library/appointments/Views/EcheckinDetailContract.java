package epic.mychart.android.library.appointments.Views;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel2;

/**
 * Implemented by views that take all their e-checkin contract data from one view model.
 */
public interface EcheckinDetailContract {
    /**
     * Set the view model which contains the data for the view.
     * @param viewModel The view model.
     */
    void setViewModel(@NonNull final AppointmentViewModel2 viewModel);
}
