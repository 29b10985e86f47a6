/*
 * Fills the observable labels and buttons of an appointment's details card: provider name,
 * admitting note, department, address with directions, arrival and visit-type text, phone with
 * call button, and provider image. updateFromAppointment returns without changes when
 * hasDisplayableContent rejects the appointment. Otherwise most observables are either set or
 * explicitly cleared, but providerName and admittingLabel are left as they were when there is no
 * primary provider. Appointments where isAdmissionOrLD is true skip every location field. The
 * coordinates captured during an update are kept privately and used by openDirections together
 * with the address text; both open methods resolve the current label text with a Context and pass
 * it to the optional DetailsListener.
 */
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
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ImageReference;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.SessionStore;

public class AppointmentDetailsViewModel implements AppointmentViewModel2 {
    public interface DetailsListener {
        void onPhoneAction(@NonNull String phoneNumberValue);
        void onDirectionsAction(@NonNull String visitHeader, @NonNull LatLng location);
    }

    /**
     * Each observable starts null and is set back to null whenever its element does not apply to
     * the current appointment.
     */
    public final @NonNull PEChangeObservable<TextProvider> providerName = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<TextProvider> admittingLabel = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<TextProvider> departmentLabel = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<TextProvider> arrivalLabel = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<TextProvider> addressLabel = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<TextProvider> visitTypeLabel = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<TextProvider> phoneLabel = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<ImageReference> providerImage = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<IconData> callButton = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<IconData> directionsButton = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<TextProvider> callAccessibilityLabel = new PEChangeObservable<>(null);
    public final @NonNull PEChangeObservable<TextProvider> directionsAccessibilityLabel = new PEChangeObservable<>(null);

    //region Data Holders
    private @Nullable LatLng location;
    /**
     * When null, openDirections and openCall return without doing anything.
     */
    private @Nullable DetailsListener listener;
    //endregion

    //region AppointmentViewModel2
    @Override
    public void setListener(@Nullable Object listener) {
        // Values of other types, including null, are ignored and keep the current listener; a null
        // literal resolves to the typed overload below, which does clear it.
        if (listener instanceof DetailsListener) {
            this.listener = (DetailsListener)listener;
        }
    }
    //endregion

    //region Configuration
    public void setListener(@Nullable DetailsListener listener) {
        this.listener = listener;
    }
    //endregion

    //region AppointmentViewModel2
    @Override
    public void updateAppointment(@NonNull final SectionData data) {
        // SectionData is only unwrapped to its appointment.
        updateFromAppointment(data.appointment);
    }
    public void updateFromAppointment(@NonNull final Appointment appt) {
        Provider provider = appt.getPrimaryProvider();
        Department department = appt.getPrimaryDepartment();
        // Returns before any observable is touched, so values from a previously shown appointment
        // stay in place.
        if (!hasDisplayableContent(appt)) {
            return;
        }

        if (provider != null) {
            String name = provider.getName();
            providerName.setValue(new TextProvider.PlainTextProvider(name));
            // The admitting note needs both an admission-type visit and a non-blank provider name;
            // a blank name is still placed in providerName as is.
            if (appt.isAdmissionOrLD() && !StringUtils.isNullOrWhiteSpace(name)) {
                admittingLabel.setValue(new TextProvider.ResourceTextProvider(R.string.wp_appointment_provider_is_admitting_provider));
            } else {
                admittingLabel.setValue(null);
            }
        }
        // Admission-type visits clear all location fields and the stored coordinates, which makes
        // openDirections return early for them.
        if (appt.isAdmissionOrLD()) {
            departmentLabel.setValue(null);
            location = null;
            addressLabel.setValue(null);
            directionsButton.setValue(null);
            directionsAccessibilityLabel.setValue(null);

            arrivalLabel.setValue(null);
            visitTypeLabel.setValue(null);
        } else {
            // The department name is shown only for physical visits, but location below is taken
            // from the department for every visit that reaches this branch.
            if (department != null && AppointmentHelper.isPhysicalVisit(appt)) {
                departmentLabel.setValue(new TextProvider.PlainTextProvider(department.getName()));
            } else {
                departmentLabel.setValue(null);
            }
            location = department == null ? null : department.getLatLng();

            // A blank department-or-provider name clears the address, directions button and
            // directions accessibility label, even when coordinates were stored.
            String departmentOrProviderName = AppointmentHelper.getDepartmentOrProviderName(appt);
            if (StringUtils.isNullOrWhiteSpace(departmentOrProviderName)) {
                addressLabel.setValue(null);
                directionsButton.setValue(null);
                directionsAccessibilityLabel.setValue(null);
            } else {
                addressLabel.setValue(new TextProvider.PlainTextProvider(departmentOrProviderName));
                // Directions additionally require the DRIVINGDIRECTIONS security point on the
                // current account.
                if (SessionStore.getCurrentAccount().hasSecurityPoint("DRIVINGDIRECTIONS")) {
                    IconData directionsData = new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_map_button_title), R.drawable.wp_icon_directions);
                    directionsButton.setValue(directionsData);

                    // Appointments where isUpcomingED is true use the visit wording; the same name
                    // shown in the address is passed as the format argument.
                    int directionsAccessibilityLabelId = appt.isUpcomingED() ? R.string.wp_visit_acc_map_button_string : R.string.wp_appointment_acc_map_button_string;
                    directionsAccessibilityLabel.setValue(new TextProvider.ResourceTextProvider(directionsAccessibilityLabelId,departmentOrProviderName));
                } else {
                    directionsButton.setValue(null);
                    directionsAccessibilityLabel.setValue(null);
                }
            }

            // arrivalLabel holds the department name and visitTypeLabel the department address;
            // both are wrapped and set even when the helper returns null or blank text.
            String arrivalText = AppointmentHelper.getDepartmentName(appt);
            arrivalLabel.setValue(new TextProvider.PlainTextProvider(arrivalText));

            String visitAddress = AppointmentHelper.getDepartmentAddress(appt);
            visitTypeLabel.setValue(new TextProvider.PlainTextProvider(visitAddress));
        }

        // Phone display depends on AppointmentHelper.hasLocation, and its text, which openCall
        // later hands to the listener, comes from getLocationName.
        if (AppointmentHelper.hasLocation(appt)) {
            String phoneNumber = appt.getLocationName();
            phoneLabel.setValue(new TextProvider.PlainTextProvider(phoneNumber));

            IconData callData = new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_call_button_title), R.drawable.wp_icon_call);
            callButton.setValue(callData);
            callAccessibilityLabel.setValue(new TextProvider.ResourceTextProvider(R.string.wp_appointment_acc_call_button_string, phoneNumber));
        } else {
            phoneLabel.setValue(null);
            callButton.setValue(null);
            callAccessibilityLabel.setValue(null);
        }

        // The Provider object itself is stored, which the observable's type accepts because
        // Provider is an ImageReference.
        if (ProviderImageView.canShowImage(provider)) {
            providerImage.setValue(provider);
        } else {
            providerImage.setValue(null);
        }
    }
    //endregion

    public static boolean isVisibleFor(@NonNull final SectionData data) {
        // Uses the same rule as the guard in updateFromAppointment, so the card is visible exactly
        // when an update would write values.
        return hasDisplayableContent(data.appointment);
    }

    //region Appointment Details Visibility
    public static boolean hasDisplayableContent(@NonNull final Appointment appointment) {
        // Checked first, so the provider name cannot override it. For example, an admission with
        // one procedure and a named provider gives false; with zero procedures and a named
        // provider it gives true; with zero procedures and no provider name it gives false, since
        // the department is consulted only for non-admissions.
        if (appointment.isAdmissionOrLD() && appointment.getProcedureCount() > 0) {
            return false;
        }
        Provider provider = appointment.getPrimaryProvider();
        if (!StringUtils.isNullOrWhiteSpace(provider == null ? null : provider.getName())) {
            return true;
        }

        if (!appointment.isAdmissionOrLD()) {
            Department department = appointment.getPrimaryDepartment();
            return !StringUtils.isNullOrWhiteSpace(department == null ? null : department.getName());

        }
        return false;
    }
    //endregion

    //region Actions
    public void openDirections(Context context) {
        // Works from the current observable values, so it reflects the last update that got past
        // the guard.
        TextProvider tp = addressLabel.getValue();
        if (tp == null) {
            return;
        }
        String address = tp.getString(context);
        // Needs a non-blank address, stored coordinates and a listener; admission-type visits and
        // departments whose getLatLng is null fail the coordinate test.
        if (StringUtils.isNullOrWhiteSpace(address) || location == null || listener == null) {
            return;
        }
        listener.onDirectionsAction(address, location);
    }

    public void openCall(Context context) {
        // A cleared phone label makes this a no-op, as does blank resolved text or a missing
        // listener.
        TextProvider tp = phoneLabel.getValue();
        if (tp == null) {
            return;
        }
        String phone = tp.getString(context);
        if (StringUtils.isNullOrWhiteSpace(phone) || listener == null) {
            return;
        }
        listener.onPhoneAction(phone);
    }
    //endregion

}
