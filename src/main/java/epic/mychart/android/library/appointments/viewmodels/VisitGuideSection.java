/*
 * Action-button row that offers a patient visit guide for an appointment. canShowVisitGuide
 * decides whether the guide applies. updateFromAppointment fills the title, subtitle and button
 * only when that check passes. Button clicks go to whatever VisitGuideListener setListener
 * received.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.ListUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.utilities.SessionStore;

public class VisitGuideSection extends ActionButtonViewModel implements GetReadyItemViewModel {
    @Nullable
    private VisitGuideListener listener;

    /**
     * Takes any object; anything that is not a VisitGuideListener is ignored and the current
     * listener stays.
     */
    @Override
    public void setListener(@Nullable Object x){
        if (x instanceof VisitGuideListener) {
            this.listener = (VisitGuideListener)x;
        }
    }

    @Override
    public void updateFromAppointment(@NonNull AppointmentContext context) {
        // When the guide does not apply, the row's texts and action stay as they were.
        if(!canShowVisitGuide(context)) return;

        // Clears loading and the previous action before the new texts are set.
        stopLoading();
        resetAction();

        setActionTitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_visit_guide_detail_title));
        setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_visit_guide_detail_message));
        setActionInfo(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_view_visit_guide_button_title),
                R.drawable.wp_icon_appointments_pvg));
    }

    /**
     * Checks run in order and the first failing one hides the guide, for example an admission with
     * zero procedures is hidden, while one with two procedures goes on to the later checks.
     */
    public static boolean canShowVisitGuide(@NonNull AppointmentContext context) {
        if (context.appointment.isAdmissionOrLD() && context.appointment.getProcedureCount() == 0) {
            return false;
        }
        // Don't show Visit Guides for upcoming ED visits
        if (context.appointment.isUpcomingED()) {
            return false;
        }
        // Appointments whose organization is active never show the guide.
        if (context.appointment.isOrganizationActive()) {
            return false;
        }
        // Both the PATIENTVISITGUIDE feature string and the 2017 visit-guide feature flag must be
        // present.
        if(!SessionStore.hasFeature("PATIENTVISITGUIDE") ||
                !SessionStore.hasFeatures2017(AuthenticateResponse.MyChartFeature.VISIT_GUIDE)) {
            return false;
        }
        // Check if any of the component appointments have a visit guide
        return ListUtil.containsWhere(context.appointment.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
            @Override
            public boolean apply(Appointment item) {
                return isPvgAppointment(item);
            }

            public boolean isPvgAppointment(Appointment appt) {
                return appt.hasPvg();
            }
        }) || context.appointment.hasPvg();
    }

    /**
     * Does nothing when no listener is set.
     */
    public void onVisitGuideClicked() {
        if (listener != null) {
            listener.onVisitGuideRequested();
        }
    }

    public interface VisitGuideListener {
        void onVisitGuideRequested();
    }
}
