package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * View model for appointment location details
 */
public class AppointmentLocationsPresenter implements AppointmentViewModel2, AppointmentDetailViewModel.Listener {
    @Nullable
    private LocationActions listener;

    /**
     * The models of the locations.
     */
    @NonNull
    public final PEChangeObservable<ArrayList<AppointmentDetailViewModel>> items = new PEChangeObservable<>(new ArrayList<AppointmentDetailViewModel>());

    @Override
    public void setListener(@Nullable Object listener) {
        // A listener that is not a LocationActions is ignored and any earlier listener is kept.
        if (listener instanceof LocationActions) {
            this.listener = (LocationActions) listener;
        }
    }

    @Override
    public void updateAppointment(@NonNull SectionData section) {
        // When the section does not apply, items keeps its previous value.
        if (!hasLocations(section)) {
            return; // This section is not applicable to the model
        }

        // Build a location model for each component appointment
        Appointment appointment = section.appointment;
        ArrayList<AppointmentDetailViewModel> details = new ArrayList<>();
        List<Appointment> children = appointment.getComponentAppointments();

        // Each child's position in the component list is passed to its view model as its index,
        // starting at 0.
        for (int index = 0; index < children.size(); index++) {
            Appointment child = children.get(index);
            AppointmentDetailViewModel viewModel = new AppointmentDetailViewModel(child, index);
            // Every detail model reports to this presenter, which forwards to the listener.
            viewModel.setListener(this);

            details.add(viewModel);
        }

        this.items.setValue(details);
    }

    @Override
    public void onAppointmentAction(@NonNull Appointment appointment) {
        // Actions raised before a listener is set are dropped.
        if (listener != null) {
            listener.onAppointmentAction(appointment);
        }
    }

    @Override
    public void onDirectionsRequested(@NonNull String address, @NonNull String url) {
        if (listener != null) {
            listener.onLinkAction(address, url);
        }
    }

    @Override
    public void onLocationSelected(@NonNull String title, @NonNull LatLng latLng) {
        if (listener != null) {
            listener.onDirectionsAction(title, latLng);
        }
    }

    @Override
    public void onAddressSelected(@NonNull String address) {
        if (listener != null) {
            listener.onPhoneAction(address);
        }
    }

    /**
     * Indicates whether the locations section is displayable for this appointment.
     *
     * @param section The section.
     */
    public static boolean hasLocations(@NonNull SectionData section) {
        Appointment appointment = section.appointment;
        // Applicability rests only on whether the appointment has component appointments.
        return appointment.hasComponentAppointments();
    }

    /**
     * Implemented by the class that handles the actions of this view model.
     */
    public interface LocationActions {
        /**
         * Called when the location's phone number is selected.
         */
        void onPhoneAction(@NonNull String phone);

        /**
         * Called when the location's "get directions" button is selected.
         */
        void onDirectionsAction(@NonNull String name, @NonNull LatLng location);

        /**
         * Called when a link in the instructions is selected.
         *
         * @param text The text of the selected link.
         * @param url  The url for the selected link.
         */
        void onLinkAction(@NonNull String text, @NonNull String url);

        void onAppointmentAction(@NonNull Appointment appointment);
    }
}
