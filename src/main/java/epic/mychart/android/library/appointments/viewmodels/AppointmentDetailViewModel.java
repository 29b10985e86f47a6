package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.display.IconData;

public class AppointmentDetailViewModel implements AppointmentDetailsViewModel.DetailsListener {

    /**
     * Listener interface for {@link AppointmentDetailViewModel}.
     */
    public interface Listener {

        /**
         * Called when an address has been selected.
         * @param address The address that was selected.
         **/
        void onAddressSelected(@NonNull String address);

        /**
         * Called when the user requests directions to a location.
         * @param address The address of the destination.
         * @param placeId The place id of the location to get directions to.
         */
        void onDirectionsRequested(@NonNull String address, @NonNull String placeId);

        /**
         * Called when a location has been selected.
         * @param address The address that was selected.
         * @param location The {@link LatLng} coordinate of the location.
         */
        void onLocationSelected(@NonNull String address, @NonNull LatLng location);

        /**
         * Called when the user selects the add to calendar button.
         */
        void onAppointmentAction(@NonNull Appointment appointment);
    }

    public @NonNull final PEChangeObservable<TextProvider> title = new PEChangeObservable<>(null);
    public @NonNull final PEChangeObservable<TextProvider> subtitle = new PEChangeObservable<>(null);
    public @NonNull final PEChangeObservable<TextProvider> location = new PEChangeObservable<>(null);
    public @NonNull final PEChangeObservable<TextProvider> instructions = new PEChangeObservable<>(null);
    public @NonNull final PEChangeObservable<AppointmentDetailsViewModel> mapSection = new PEChangeObservable<>(null);

    public @NonNull final PEChangeObservable<Boolean> hasAddress = new PEChangeObservable<>(null);
    public @NonNull final PEChangeObservable<Boolean> showMap = new PEChangeObservable<>(null);

    public @NonNull final PEChangeObservable<IconData> addToCalendarButton = new PEChangeObservable<>(null);

    public @NonNull final PEChangeObservable<TextProvider> visitPartTitle = new PEChangeObservable<>(null);

    @Nullable
    private Listener listener;

    @NonNull
    private Appointment appointment;

    /**
     * componentIndex is zero-based and is shown one-based in the visit part title. Each text below
     * is built per Context on every getText call, so it follows the appointment's current state
     * rather than a snapshot taken here.
     */
    public AppointmentDetailViewModel(@NonNull final Appointment appointment, final int componentIndex) {
        this.appointment = appointment;

        title.setValue(appointment.getAppointmentTypeText());

        // The subtitle always shows some time: arrival or join text when there is any, otherwise
        // the expected time.
        subtitle.setValue(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Nullable
            @Override
            public String resolve(@NonNull Context context) {
                String arrivalText = AppointmentHelper.getArrivalOrJoinTimeText(context, appointment);

                // If there is no arrival or join text - default to expected time text.
                if (StringUtils.isNullOrWhiteSpace(arrivalText)) {
                    arrivalText = AppointmentHelper.getExpectedTimeText(context, appointment);
                }

                return arrivalText;
            }
        }));

        // Same fallback as the subtitle, prefixed with the part number, e.g. componentIndex 0
        // gives part "1" followed by the time text.
        visitPartTitle.setValue(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Nullable
            @Override
            public String resolve(@NonNull Context context) {
                String arrivalText = AppointmentHelper.getArrivalOrJoinTimeText(context, appointment);

                // If there is no arrival or join text - default to expected time text.
                if (StringUtils.isNullOrWhiteSpace(arrivalText)) {
                    arrivalText = AppointmentHelper.getExpectedTimeText(context, appointment);
                }

                // If there is no arrival/join/expected time - don't return text.
                if (StringUtils.isNullOrWhiteSpace(arrivalText)) {
                    return null;
                } else {
                    String partTitle = context.getString(R.string.wp_appointment_acc_composite_visit_part, Integer.toString(componentIndex + 1));
                    return partTitle + " " + arrivalText;
                }
            }
        }));

        // Paired with the subtitle so the expected time appears once: here only when the subtitle
        // is already taken by arrival or join text, otherwise null.
        location.setValue(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Nullable
            @Override
            public String resolve(@NonNull Context context) {
                String arrivalText = AppointmentHelper.getArrivalOrJoinTimeText(context, appointment);

                if (StringUtils.isNullOrWhiteSpace(arrivalText)) {
                    // Without arrival/join times the subtitle already shows the expected time.
                    return null;
                } else {
                    // If we are displaying arrival/join times - the expected time instead
                    // gets placed in the address section.
                    return AppointmentHelper.getExpectedTimeText(context, appointment);
                }
            }
        }));

        instructions.setValue(AppointmentHelper.getDurationText(appointment));

        hasAddress.setValue(!StringUtils.isNullOrWhiteSpace(appointment.getEarlyArrivalReason()));

        // showMap and mapSection are set from the same check, so mapSection is non-null exactly
        // when showMap is true.
        final boolean hasDisplayableContent = AppointmentDetailsViewModel.hasDisplayableContent(appointment);
        showMap.setValue(hasDisplayableContent);
        if (hasDisplayableContent) {
            final AppointmentDetailsViewModel detailsViewModel = new AppointmentDetailsViewModel();
            // This object becomes the details listener so map and phone actions are forwarded
            // through onDirectionsAction and onPhoneAction to the outer Listener.
            detailsViewModel.setListener(this);
            detailsViewModel.updateFromAppointment(appointment);
            mapSection.setValue(detailsViewModel);
        } else {
            mapSection.setValue(null);
        }

        // A null value means no add-to-calendar button for on-demand or upcoming ED appointments.
        if (appointment.isOnDemand() || appointment.isUpcomingED()) {
            addToCalendarButton.setValue(null);
        } else {
            final TextProvider.ResourceTextProvider addToCalendarTitle = new TextProvider.ResourceTextProvider(R.string.wp_appointments_add_to_calendar_alert_action_title);
            addToCalendarButton.setValue(new IconData(addToCalendarTitle, R.drawable.wp_icon_add_to_cal));
        }
    }

    /**
     * Passing null is allowed; every action below then does nothing.
     */
    public void setListener(@Nullable final Listener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is sent unless both values are non-blank.
     */
    public void openDirections(@NonNull final Context context) {
        if (listener != null) {
            final String address = appointment.getEarlyArrivalReason();
            String placeId = AppointmentHelper.getArrivalOrJoinTimeText(context, appointment);
            if (!StringUtils.isNullOrWhiteSpace(address) && !StringUtils.isNullOrWhiteSpace(placeId)) {
                listener.onDirectionsRequested(address, placeId);
            }
        }
    }

    /**
     * Without a listener the request is dropped silently.
     */
    public void addToCalendar() {
        if (listener != null) {
            listener.onAppointmentAction(appointment);
        }
    }

    //region DetailsListener methods

    @Override
    public void onDirectionsAction(@NonNull final String address, @NonNull final LatLng placeId) {
        if (listener != null) {
            listener.onLocationSelected(address, placeId);
        }
    }

    @Override
    public void onPhoneAction(@NonNull final String address) {
        if (listener != null) {
            listener.onAddressSelected(address);
        }
    }

    //endregion
}
