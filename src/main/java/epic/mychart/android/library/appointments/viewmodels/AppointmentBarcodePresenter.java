package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.TextProvider;

/**
 * Provides details regarding the barcode appointment workflow.
 */
public class AppointmentBarcodePresenter implements AppointmentViewModel2 {
    /**
     * Updated in {@code updateAppointment} with the section's title.
     */
    @NonNull
    public final PEChangeObservable<TextProvider> title = new PEChangeObservable<>(null);

    /**
     * Updated in {@code updateAppointment} with the section's subtitle.
     */
    @NonNull
    public final PEChangeObservable<TextProvider> subtitle = new PEChangeObservable<>(null);

    /**
     * Updated in {@code updateAppointment} with the section's barcode.
     */
    @NonNull
    public final PEChangeObservable<Bitmap> barcode = new PEChangeObservable<>(null);

    /**
     * This section raises no actions, so the listener is discarded.
     */
    @Override
    public void setListener(@Nullable Object listener) {
        // Not used.
    }

    @Override
    public void updateAppointment(@NonNull SectionData section) {
        // When no check-in is pending, title, subtitle and barcode keep their previous values and
        // are not cleared.
        if (!isBarcodeAvailable(section)) {
            return; // The section is not applicable to this appointment.
        }

        Appointment appointment = section.appointment;

        // Update the title.
        title.setValue(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            public String resolve(@NonNull Context context) {
                // This runs each time the text is resolved, so child check-in state is read then,
                // not when updateAppointment ran. A child check-in in progress shows only the
                // second line. Otherwise the first line, filled with the check-in title, is joined
                // to the second by a newline.
                if (appointment.hasComponentAppointments() && AppointmentHelper.isAnyChildCheckInInProgress(appointment)) {
                    return context.getString(R.string.wp_appointment_barcode_section_title_line2);
                }
                else {
                    String title = AppointmentHelper.getCheckInTitle(context, appointment);
                    return context.getString(R.string.wp_appointment_barcode_section_title_line1, title) + "\n" + context.getString(R.string.wp_appointment_barcode_section_title_line2);
                }
            }
        }));

        // Update the display barcode and subtitle values.
        if (appointment.hasComponentAppointments()) {
            boolean updated = false;

            // The first child in list order whose check-in is completable supplies both the
            // subtitle and the barcode. Later children are not considered.
            for (Appointment child : appointment.getComponentAppointments()) {
                if (AppointmentHelper.isCheckInCompletable(child)) {
                    updated = true;
                    subtitle.setValue(new TextProvider.PlainTextProvider(child.getBarcodeKey()));
                    barcode.setValue(child.getBarcodeImage());
                    break;
                }
            }

            if (!updated) {
                // Remove information about any barcodes if no child check-in can be completed.
                subtitle.setValue(null);
                barcode.setValue(null);
            }
        }
        else {
            // Without component appointments, the appointment's own barcode key and image are
            // shown.
            subtitle.setValue(new TextProvider.PlainTextProvider(appointment.getBarcodeKey()));
            barcode.setValue(appointment.getBarcodeImage());
        }
    }

    /**
     * Indicates whether the barcode section is displayable for this appointment.
     *
     * @param section The section.
     */
    public static boolean isBarcodeAvailable(@NonNull SectionData section) {
        Appointment appointment = section.appointment;
        // Applicability rests only on whether any check-in is pending.
        return AppointmentHelper.isAnyCheckInPending(appointment);
    }
}
