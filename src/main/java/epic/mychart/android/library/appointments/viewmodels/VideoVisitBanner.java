/*
 * Chooses the banner text for a telemedicine appointment from the reason the patient cannot join,
 * and publishes it as a TextProvider through bannerMessage. updateAppointment first checks
 * canShowBanner, then picks a fixed resource, instruction text, or an eCheck-in message built with
 * the check-in title. Text is resolved lazily with a Context when the view shows it, so feature
 * flags and instruction text are read at display time.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.PatientContext;
import epic.mychart.android.library.webapp.WebRequestHelper;

public class VideoVisitBanner implements AppointmentViewModel2 {
    /**
     * Starts as null and is set only by the branches of updateAppointment.
     */
    @NonNull
    public final PEChangeObservable<TextProvider> bannerMessage = new PEChangeObservable<>(null);

    @Override
    public void updateAppointment(@NonNull final SectionData appointmentContext) {
        // Returns without clearing bannerMessage, so a banner from an earlier update stays in
        // place.
        if (!canShowBanner(appointmentContext)) return;
        final Appointment appointment = appointmentContext.appointment;
        // Any reason not listed here falls through to the default video visit banner.
        switch (appointment.getCannotJoinReason()) {
            case HAS_DENY_JOINING_VISIT_SECURITY_POINT:
                showDenyJoiningBanner();
                break;
            case RULE_PREVENTING_JOINING_VIDEO_VISIT:
                showRuleBlockedBanner();
                break;
            case CONFERENCE_FULL:
                showConferenceFullBanner();
                break;
            case ECHECK_IN_INCOMPLETE:
                // The check-in title and the choice between mobile-optimized and website wording
                // are both worked out when the text is resolved, not when the banner is set.
                bannerMessage.setValue(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                    @Override
                    public String resolve(@NonNull Context context) {
                        String title = AppointmentHelper.getCheckInTitle(context, appointment);
                        if (WebRequestHelper.isMobileOptimizedWebEnabled()) {
                            return context.getString(R.string.wp_appointment_video_echeckin_required_alert_message, title);
                        } else {
                            return context.getString(R.string.wp_appointment_video_echeckin_required_alert_message_website, title);
                        }
                    }
                }));
                break;
            default:
                showDefaultBanner();
                break;
        }
    }

    @Override
    public void setListener(@Nullable Object x){
        //No listener implementation needed
    }

    /**
     * Admission-or-LD appointments and upcoming ED visits never get a banner; every other
     * appointment gets one only when it is telemedicine.
     */
    public static boolean canShowBanner(@NonNull SectionData context) {
        Appointment appointment = context.appointment;
        if (appointment.isAdmissionOrLD()) return false;
        if (appointment.isUpcomingED()) return false;
        return appointment.isTelemedicine();
    }

    /**
     * Fixed resource message shown when the conference has no room.
     */
    void showConferenceFullBanner() {
        bannerMessage.setValue(new TextProvider.ResourceTextProvider(R.string.wp_future_appointments_video_visit_conference_full_message));
    }

    /**
     * Generic video visit message used for any reason without its own case.
     */
    void showDefaultBanner() {
        bannerMessage.setValue(new TextProvider.ResourceTextProvider(R.string.wp_future_appointments_video_visit_banner_message));
    }

    /**
     * Uses the instruction text configured for patients who are not allowed to join, looked up at
     * display time.
     */
    void showDenyJoiningBanner() {
        bannerMessage.setValue(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            public String resolve(@NonNull Context context) {
                return PatientContext.getInstructionText(context, PatientContext.InstructionType.NotAllowedToJoinVideoVisitMessage);
            }
        }));
    }

    /**
     * Uses the instruction text configured for joins that a rule blocks.
     */
    void showRuleBlockedBanner() {
        bannerMessage.setValue(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            public String resolve(@NonNull Context context) {
                return PatientContext.getInstructionText(context, PatientContext.InstructionType.CannotJoinVideoVisitMessage);
            }
        }));
    }
}
