/*
 * Fills observable location fields and action buttons for an appointment that passes isVisible,
 * meaning isAdmissionOrLD with a location present. updateAppointment sets the name, detail,
 * address and extra lines, shows or hides the directions and call buttons, and stores the
 * appointment and the department coordinates. The click handlers read those observables back and
 * resolve them with an Android Context. They forward to a Listener only when the values they need
 * are present, so they do nothing before a successful update.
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
import epic.mychart.android.library.appointments.Models.AppointmentLocation;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customobjects.TextProvider.PlainTextProvider;
import epic.mychart.android.library.customobjects.TextProvider.ResourceTextProvider;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;

public class LocationDetailsViewModel implements AppointmentViewModel2 {
    @NonNull
    public final PEChangeObservable<TextProvider> locationName = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<TextProvider> locationDetail = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<TextProvider> address = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<TextProvider> extraDetail = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<TextProvider> phone = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<IconData> directionsButton = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<IconData> calendarButton = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<IconData> callButton = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<TextProvider> directionsLabel = new PEChangeObservable<>(null);
    @NonNull
    public final PEChangeObservable<TextProvider> callLabel = new PEChangeObservable<>(null);

    public interface Listener {
        void onDirectionsAction(@NonNull String title, @NonNull LatLng coordinates);
        void onAppointmentAction(@NonNull Appointment appointment);
        void onPhoneAction(@NonNull String number);
    }

    @Nullable
    private Listener listener;

    /**
     * Set only by a successful updateAppointment; onCallClicked needs it.
     */
    @Nullable
    private Appointment appointment;
    /**
     * The primary department's coordinates; they are null when there is no department, which
     * blocks the directions action even while the button is shown.
     */
    @Nullable
    private LatLng coordinates;

    @Override
    public void setListener(@Nullable Object listener) {
        if (listener instanceof Listener) {
            this.listener = (Listener)listener;
        }
    }

    @Override
    public void updateAppointment(@NonNull SectionData data) {
        Appointment appt = data.appointment;
        AppointmentLocation apptLocation = appt.getLocation();
        // When the appointment is not visible or has no location, every observable and the stored
        // appointment keep their earlier values.
        if (!isVisible(data) || apptLocation == null) {
            return;
        }

        appointment = appt;

        String location = apptLocation.getName();
        // The name falls back to the primary organization's name when the location name is blank;
        // with no organization, the provider wraps null.
        if (StringUtils.isNullOrWhiteSpace(location)) {
            OrganizationInfo orgInfo = appt.getPrimaryOrganizationInfo();
            location = orgInfo == null ? null : orgInfo.getName();
        }
        locationName.setValue(new PlainTextProvider(location));

        // The inpatient unit name is what the address field shows, and it also decides the
        // directions button below.
        String inpatientUnit = AppointmentHelper.getInpatientUnitName(appt);
        address.setValue(new PlainTextProvider(inpatientUnit));

        locationDetail.setValue(new PlainTextProvider(AppointmentHelper.getDepartmentName(appt)));

        extraDetail.setValue(new PlainTextProvider(AppointmentHelper.getDepartmentAddress(appt)));

        IconData calendarData = new IconData(new ResourceTextProvider(R.string.wp_appointments_add_to_calendar_alert_action_title), R.drawable.wp_icon_add_to_cal);
        calendarButton.setValue(calendarData);

        appt.getPrimaryProvider();
        Department dep = appt.getPrimaryDepartment();
        coordinates = dep == null ? null : dep.getLatLng();
        // Directions need both a non-blank inpatient unit and the DRIVINGDIRECTIONS security point
        // on the current account; the account is only checked when the unit is non-blank.
        if (StringUtils.isNullOrWhiteSpace(inpatientUnit)
                || !SessionStore.getCurrentAccount().hasSecurityPoint("DRIVINGDIRECTIONS")) {
            // Hide if address is null or not authorized
            directionsButton.setValue(null);
            directionsLabel.setValue(null);
        } else {
            IconData directionData = new IconData(new ResourceTextProvider(R.string.wp_future_appointment_map_button_title), R.drawable.wp_icon_directions);
            directionsButton.setValue(directionData);
            directionsLabel.setValue(new ResourceTextProvider(R.string.wp_appointment_acc_map_button_string, inpatientUnit));
        }

        // The text shown as phone and used for the call label comes from getLocationName; a
        // telemedicine appointment or a blank value hides all three call fields.
        String departmentAddress = appt.getLocationName();
        if (appt.isTelemedicine() || StringUtils.isNullOrWhiteSpace(departmentAddress)) {
            // Hide if phone is null or telemedicine
            phone.setValue(null);
            callButton.setValue(null);
            callLabel.setValue(null);
        } else {
            phone.setValue(new PlainTextProvider(departmentAddress));

            IconData callData = new IconData(new ResourceTextProvider(R.string.wp_future_appointment_call_button_title), R.drawable.wp_icon_call);
            callButton.setValue(callData);
            callLabel.setValue(new ResourceTextProvider(R.string.wp_appointment_acc_call_button_string, departmentAddress));
        }
    }

    /**
     * Example: an address of "Unit 4" with coordinates and a listener set leads to
     * onDirectionsAction("Unit 4", coordinates); with null coordinates nothing happens.
     */
    public void onAddressClicked(Context context) {
        TextProvider inpatientUnitTextProvider = address.getValue();
        if (inpatientUnitTextProvider == null) {
            return;
        }

        String inpatientUnit = inpatientUnitTextProvider.getString(context);
        if (!StringUtils.isNullOrWhiteSpace(inpatientUnit) && coordinates != null && listener != null) {
            listener.onDirectionsAction(inpatientUnit, coordinates);
        }
    }

    /**
     * Forwards the stored appointment rather than a number, and only after updateAppointment has
     * stored one.
     */
    public void onCallClicked() {
        if (appointment != null && listener != null) {
            listener.onAppointmentAction(appointment);
        }
    }

    /**
     * Reads back the phone field set in updateAppointment; it is null while hidden, so taps then
     * do nothing.
     */
    public void onPhoneClicked(Context context) {
        TextProvider departmentPhone = phone.getValue();
        if (departmentPhone == null) {
            return;
        }

        String departmentAddress = departmentPhone.getString(context);
        if (!StringUtils.isNullOrWhiteSpace(departmentAddress) && listener != null) {
            listener.onPhoneAction(departmentAddress);
        }
    }

    /**
     * Static, and the same test that updateAppointment applies before filling anything.
     */
    public static boolean isVisible(@NonNull SectionData data) {
        Appointment appt = data.appointment;
        return appt.isAdmissionOrLD() && appt.getLocation() != null;
    }
}
