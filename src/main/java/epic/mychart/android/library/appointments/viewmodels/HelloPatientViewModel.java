/*
 * Fills an action button tied to ArrivalMonitor on the appointment details. updateFromAppointment
 * applies the same static eligibility rule that GetReadyItemType.HELLO_PATIENT uses, then picks
 * the title, subtitle and icon from ArrivalMonitor's stored enabled state. Button taps are
 * forwarded to a HelloPatientListener such as GetReadyPresenter.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.TextProvider.ResourceTextProvider;
import epic.mychart.android.library.geofence.ArrivalMonitor;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.utilities.SessionStore;

public class HelloPatientViewModel extends ActionButtonViewModel implements GetReadyItemViewModel {

    @Nullable
    private HelloPatientListener listener;

    public interface HelloPatientListener {
        void onClicked();
    }

    @Override
    public void setListener(@Nullable Object listener) {
        // Ignores objects that are not a HelloPatientListener, so passing null leaves the earlier
        // listener set.
        if (listener instanceof HelloPatientListener) {
            this.listener = (HelloPatientListener)listener;
        }
    }

    @Override
    public void updateFromAppointment(@NonNull AppointmentContext context) {
        // An ineligible appointment leaves the previously set title, subtitle and icon unchanged.
        if (!shouldDisplayItem(context)) {
            return;
        }

        setActionTitle(new ResourceTextProvider(R.string.wp_future_appointment_hello_patient_header_title));
        IconData icon;
        // The enabled state picks the animated active icon and the enabled texts; otherwise the
        // inactive icon and the disabled texts are used.
        if (ArrivalMonitor.isEnabledStored()) {
            setActionSubtitle(new ResourceTextProvider(R.string.wp_future_appointment_hello_patient_enabled_details_message));
            icon = new IconData(new ResourceTextProvider(R.string.wp_future_appointment_hello_patient_enabled_button_title), R.drawable.wp_icon_geo_monitored_active_animated);
        } else {
            setActionSubtitle(new ResourceTextProvider(R.string.wp_future_appointment_hello_patient_disabled_details_message));
            icon = new IconData(new ResourceTextProvider(R.string.wp_future_appointment_hello_patient_disabled_button_title), R.drawable.wp_icon_geo_monitored_inactive);
        }
        setActionInfo(icon);
    }

    public static boolean shouldDisplayItem(@NonNull AppointmentContext context) {
        // All four conditions must hold; evaluation stops at the first false one, so the current
        // account is only looked up once the appointment checks pass.
        return  !context.appointment.isOrganizationActive()
                && !context.appointment.isSurgery()
                && ArrivalMonitor.isEligibleForArrival(context.appointment)
                && ArrivalMonitor.isGeofenceEnabledFor(SessionStore.getCurrentAccount());
    }

    public void onButtonClicked() {
        if (listener != null) {
            listener.onClicked();
        }
    }
}
