/*
 * Drives the eCheckin action button for an appointment. A bind method turns the appointment's
 * check-in status into a title, a subtitle and a button state, and notifyListener later sends a
 * tap to the matching EcheckinListener callback. updateFromAppointment chooses between the
 * composite, eVisit and single paths, while bindRegular gives the short per-row form used inside a
 * composite list. Every bind stores the appointment, calls resetAction and stopLoading, and only
 * then checks isEligible, so an ineligible appointment still leaves the item reset and not
 * loading. Titles and subtitles are TextProviders resolved against a Context when shown, not
 * strings built at bind time.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.todo.models.EVisit;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.shared.display.IconData;

import java.util.List;

/**
 * View model for the eCheckin button of an appointment.
 * Pass in an EcheckinListener to receive the action taken.
 */

public class AppointmentEcheckinItem extends ActionButtonViewModel implements GetReadyItemViewModel {

    /**
     * The interface defining the expected callbacks from this item.
     */
    public interface EcheckinListener {
        /**
         * Defines the onCheckInTapped click handler for this button.
         */
        void onCheckInTapped(@NonNull Appointment appointment);

        /**
         * Defines the onDetailsTapped click handler for this button.
         */
        void onDetailsTapped(@NonNull  Appointment appointment);

        /**
         * Defines the onCompositeTapped click handler for this button.
         */
        void onCompositeTapped(@NonNull  Appointment appointment);

        /**
         * Defines the onEvisitTapped click handler for this button.
         */
        void onEvisitTapped(@NonNull  Appointment appointment);
    }

    /**
     * Button looks a bind method can choose. setButtonState maps each one to a label and icon, or,
     * for COMPLETE, to completeAction.
     */
    private enum EcheckinState {
        BEGIN,
        IN_PROGRESS,
        ADDITIONAL_STEPS,
        COMPLETE,
        NEW_EVISIT_MESSAGE,
        IN_PROGRESS_EVISIT
    }

    /**
     * Receives the tap callbacks. It stays null until setListener gets an EcheckinListener, and
     * notifyListener does nothing while it is null.
     */
    @Nullable
    private EcheckinListener listener;
    /**
     * The appointment last bound. For a composite with exactly one check-in-enabled component,
     * this is that component rather than the composite.
     */
    @Nullable
    private Appointment appointment;

    /**
     * Objects that do not implement EcheckinListener, including null, are ignored and leave any
     * earlier listener in place.
     */
    @Override
    public void setListener(@Nullable Object listener) {
        if (listener instanceof EcheckinListener) {
            this.listener = (EcheckinListener)listener;
        }
    }

    @Override
    public void updateFromAppointment(@NonNull final AppointmentContext context) {
        // The composite test comes before the eVisit flag, so a composite that is also
        // eVisit-flagged gets the composite summary.
        if (context.appointment.hasComponentAppointments()) {
            bindAppointment(context.appointment);
        } else if (context.appointment.hasEVisitFlag()) {
            bindEvisit(context.appointment);
        } else {
            bindSingleAppointment(context.appointment);
        }
    }

    /**
     * Binds the item to a composite appointment and its component appointments.
     */
    public void bindAppointment(@NonNull final Appointment appointment) {
        // Stored before the eligibility check, so notifyListener has an appointment even when the
        // check returns early.
        this.appointment = appointment;
        resetAction();
        stopLoading();
        if (!isEligible(appointment)) {
            return;
        }
        // Only components with check-in enabled take part in the summary below. isEligible on the
        // composite itself is the outer gate.
        List<Appointment> panelingAppts = ListUtil.filter(appointment.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
            @Override
            public boolean apply(Appointment item) {
                return AppointmentHelper.isCheckInEnabled(item);
            }
        });
        // With no enabled component, the button keeps its reset state. With exactly one, that
        // component is shown as a single appointment, which also makes it the stored appointment
        // that notifyListener reports.
        if (panelingAppts == null || panelingAppts.size() <= 0) {
            return;
        } else if (panelingAppts.size() == 1) {
            bindSingleAppointment(panelingAppts.get(0));
            return;
        }
        int numCompleted = 0;
        boolean showAdditionalSteps = false;
        boolean showCompleteBarcode = false;
        // This loop walks only the filtered components; its completed count is compared with the
        // filtered total below.
        for (Appointment eAppt: panelingAppts) {
            // Only Completed components are counted; InProgress and NotStarted components both
            // stay in the remainder.
            if (eAppt.getAggregateECheckInStatus() == Appointment.ECheckInStatus.Completed) {
                numCompleted++;
                if (eAppt.isAdditionalStepsRequired()) {
                    showAdditionalSteps = true;
                }
                if (AppointmentHelper.isCheckInCompletable(eAppt)) {
                    showCompleteBarcode = true;
                }
            }
        }
        // Example: three enabled components with one Completed gives 1 < 3, so the subtitle is
        // built with "1" and "3" and the state is IN_PROGRESS.
        if (numCompleted < panelingAppts.size()) {
            // Show a call to action, and a progress row.
            setActionTitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                @NonNull
                public String resolve(@NonNull Context context) {
                    return AppointmentHelper.getCheckInTitle(context, appointment);
                }
            }));
            // Copied into a final local because the anonymous StringSource can only capture
            // effectively final values, and numCompleted changes in the loop.
            final int nComplete = numCompleted;
            setActionSubtitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                @NonNull
                public String resolve(@NonNull Context context) {
                    return context.getString(R.string.wp_appointment_echeckin_composite_number_completed_title, AppointmentHelper.getCheckInTitle(context, appointment), Integer.toString(nComplete), Integer.toString(panelingAppts.size()));
                }
            }));
            // BEGIN is shown only when no enabled component is Completed, even if some are
            // InProgress. For example, two InProgress components and none Completed still give
            // BEGIN.
            if (numCompleted == 0) {
                setButtonState(EcheckinState.BEGIN);
            } else {
                setButtonState(EcheckinState.IN_PROGRESS);
            }
        } else {
            // Every enabled component is Completed, so the title switches to the complete form.
            setActionTitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                @NonNull
                public String resolve(@NonNull Context context) {
                    return AppointmentHelper.getCheckInCompleteTitle(context, appointment);
                }
            }));
            // Additional steps on any completed component take priority. Otherwise the barcode
            // message appears if any component is completable, and the details message if none is.
            if (showAdditionalSteps) {
                setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_echeckin_additional_steps_required_message));
                setButtonState(EcheckinState.ADDITIONAL_STEPS);
            } else {
                if (showCompleteBarcode) {
                    setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_echeckin_complete_scan_barcode_message));
                } else {
                    setActionSubtitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                        @Override
                        @NonNull
                        public String resolve(@NonNull Context context) {
                            return context.getString(R.string.wp_future_appointment_echeckin_complete_details_message, AppointmentHelper.getCheckInTitle(context, appointment));
                        }
                    }));
                }
                setButtonState(EcheckinState.COMPLETE);
            }
        }
    }

    /**
     * Binds one non-composite appointment by its aggregate eCheckin status. Any status the switch
     * does not handle keeps the reset state set above.
     */
    public void bindSingleAppointment(@NonNull final Appointment appointment) {
        this.appointment = appointment;
        resetAction();
        stopLoading();

        if (!isEligible(appointment)) {
            return;
        }

        switch (appointment.getAggregateECheckInStatus()) {
            // Sets the same label and icon that setButtonState(BEGIN) uses, but directly, after
            // the reset already done above.
            case NotStarted: {
                setActionTitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                    @Override
                    @NonNull
                    public String resolve(@NonNull Context context) {
                        return AppointmentHelper.getCheckInTitle(context, appointment);
                    }
                }));
                setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_echeckin_not_started_details_message));
                setActionInfo(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_start_echeckin_button_title), R.drawable.wp_icon_check_in_online));
                break;
            }
            case InProgress: {
                setActionTitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                    @Override
                    @NonNull
                    public String resolve(@NonNull Context context) {
                        return AppointmentHelper.getCheckInTitle(context, appointment);
                    }
                }));
                setActionSubtitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                    @Override
                    @NonNull
                    public String resolve(@NonNull Context context) {
                        return context.getString(R.string.wp_future_appointment_echeckin_in_progress_details_message, AppointmentHelper.getCheckInTitle(context, appointment));
                    }
                }));
                setButtonState(EcheckinState.IN_PROGRESS);
                break;
            }
            case Completed: {
                setActionTitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                    @Override
                    @NonNull
                    public String resolve(@NonNull Context context) {
                        return AppointmentHelper.getCheckInCompleteTitle(context, appointment);
                    }
                }));
                // Same precedence as the composite path: additional steps first, then the barcode
                // message when completable, then the details message.
                if (appointment.isAdditionalStepsRequired()) {
                    setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_echeckin_additional_steps_required_message));
                    setButtonState(EcheckinState.ADDITIONAL_STEPS);
                } else {
                    if (AppointmentHelper.isCheckInCompletable(appointment)) {
                        setActionSubtitle(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_echeckin_complete_scan_barcode_message));
                    } else {
                        setActionSubtitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                            @Override
                            @NonNull
                            public String resolve(@NonNull Context context) {
                                return context.getString(R.string.wp_future_appointment_echeckin_complete_details_message, AppointmentHelper.getCheckInTitle(context, appointment));
                            }
                        }));
                    }
                    setButtonState(EcheckinState.COMPLETE);
                }
                break;
            }
        }
    }

    /**
     * Binds an eVisit appointment. The status comes from the EVisit itself, given whether the
     * aggregate eCheckin is Completed.
     */
    public void bindEvisit(@NonNull final Appointment appointment) {
        this.appointment = appointment;
        resetAction();
        stopLoading();

        if (!isEligible(appointment)) {
            return;
        }

        // Not declared final, but assigned exactly once on every switch branch, which makes it
        // effectively final for capture in the title provider below.
        int sectionTitleResourceId;
        final int messageResourceId;
        EVisit eVisit = appointment.getEVisit();
        // Only Completed counts as checked in; InProgress is passed as false.
        boolean isCheckedIn = appointment.getAggregateECheckInStatus() == Appointment.ECheckInStatus.Completed;

        // READ_MESSAGE reuses the NEW_EVISIT_MESSAGE button. DELETED_RESPONSE, UNDER_REVIEW and
        // SUBMITTED all complete the action. Any other status is treated as not yet submitted and
        // gets the continue label with the questionnaire icon.
        switch (eVisit.getEVisitStatus(isCheckedIn)) {
            case NEW_MESSAGE:
                sectionTitleResourceId = R.string.wp_appointment_new_evisit_message_section_title;
                messageResourceId = R.string.wp_appointment_new_evisit_message;
                setButtonState(EcheckinState.NEW_EVISIT_MESSAGE);
                break;
            case READ_MESSAGE:
                sectionTitleResourceId = R.string.wp_appointment_evisit_under_review_section_title;
                messageResourceId = R.string.wp_appointment_evisit_has_read_response;
                setButtonState(EcheckinState.NEW_EVISIT_MESSAGE);
                break;
            case DELETED_RESPONSE:
                sectionTitleResourceId = R.string.wp_appointment_evisit_under_review_section_title;
                messageResourceId = R.string.wp_appointment_evisit_has_deleted_response;
                setButtonState(EcheckinState.COMPLETE);
                break;
            case UNDER_REVIEW:
                sectionTitleResourceId = R.string.wp_appointment_evisit_under_review_section_title;
                messageResourceId = R.string.wp_appointment_evisit_under_review;
                setButtonState(EcheckinState.COMPLETE);
                break;
            case SUBMITTED:
                sectionTitleResourceId = R.string.wp_appointment_evisit_submitted_section_title;
                messageResourceId = R.string.wp_appointment_evisit_submitted;
                setButtonState(EcheckinState.COMPLETE);
                break;
            default:
                sectionTitleResourceId = R.string.wp_appointment_evisit_not_yet_submitted_section_title;
                messageResourceId = R.string.wp_appointment_evisit_not_yet_submitted;
                setButtonState(EcheckinState.IN_PROGRESS_EVISIT);
                break;
        }

        // Both strings take PatientContext2's custom EVisitTitle string as their format argument,
        // looked up when the text is resolved rather than at bind time.
        setActionSubtitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            @NonNull
            public String resolve(@NonNull Context context) {
                return context.getString(messageResourceId, PatientContext2.getCustomString(context, PatientContext2.InstructionType.EVisitTitle));
            }
        }));
        setActionTitle(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            @NonNull
            public String resolve(@NonNull Context context) {
                return context.getString(sectionTitleResourceId, PatientContext2.getCustomString(context, PatientContext2.InstructionType.EVisitTitle));
            }
        }));
    }

    /**
     * Short form for a row inside a composite list. The title is the appointment type text, no
     * subtitle is set, and only the button state follows the status.
     */
    public void bindRegular(@NonNull final Appointment appointment) {
        this.appointment = appointment;
        resetAction();
        stopLoading();

        if (!isEligible(appointment)) {
            return;
        }
        setActionTitle(appointment.getAppointmentTypeText());
        switch (appointment.getAggregateECheckInStatus()) {
            case NotStarted: {
                setButtonState(EcheckinState.BEGIN);
                break;
            }
            case InProgress: {
                setButtonState(EcheckinState.IN_PROGRESS);
                break;
            }
            case Completed: {
                setButtonState(EcheckinState.COMPLETE);
            }
        }
    }

    /**
     * Runs the same test as isEligible on the context's appointment.
     */
    public static boolean isEligibleItem(@NonNull final AppointmentContext context) {
        return AppointmentEcheckinItem.isEligible(context.appointment);
    }

    /**
     * Helper to determine eligibility to show the echeckin button based on the appointment
     * information.
     * @return returns boolean indicating eligibility
     */
    public static boolean isEligible(@NonNull Appointment appointment) {
        // Eligibility here is AppointmentHelper.isCheckInAvailable. The composite path also
        // filters components with isCheckInEnabled, which is a separate test.
        return AppointmentHelper.isCheckInAvailable(appointment);
    }

    /**
     * Fires the registered listener with the correct callback based on the eCheckin status for the
     * associated Appointment.
     */
    public void notifyListener() {
        // Both fields must already be set: the appointment by any bind method, and the listener by
        // setListener.
        if (appointment == null || listener == null) {
            return;
        }
        // Order matters: composite first, then an eVisit only when it has any response, then
        // Completed status opens details. Everything else, including an eVisit with no response
        // yet, goes to onCheckInTapped.
        if (appointment.hasComponentAppointments()) {
            listener.onCompositeTapped(appointment);
        } else if (appointment.hasEVisitFlag() && appointment.getEVisit().hasAnyResponse()) {
            listener.onEvisitTapped(appointment);
        } else if (appointment.getAggregateECheckInStatus() == Appointment.ECheckInStatus.Completed) {
            listener.onDetailsTapped(appointment);
        } else {
            listener.onCheckInTapped(appointment);
        }
    }

    /**
     * Each state except COMPLETE resets the action and then sets a label and icon. COMPLETE hands
     * off to completeAction, with no label chosen here.
     */
    private void setButtonState(@NonNull EcheckinState state) {
        switch (state) {
            case BEGIN:
                resetAction();
                setActionInfo(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_start_echeckin_button_title), R.drawable.wp_icon_check_in_online));
                break;
            case IN_PROGRESS:
                resetAction();
                setActionInfo(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_echeckin_continue_button_title), R.drawable.wp_icon_check_in_online));
                break;
            case ADDITIONAL_STEPS:
                resetAction();
                setActionInfo(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_echeckin_additional_steps_required_button_title), R.drawable.wp_icon_more_info));
                break;
            case COMPLETE:
                completeAction();
                break;
            case NEW_EVISIT_MESSAGE:
                resetAction();
                setActionInfo(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_evisit_new_message_button_title), R.drawable.wp_inbox_messages));
                break;
            case IN_PROGRESS_EVISIT:
                resetAction();
                setActionInfo(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_echeckin_continue_button_title), R.drawable.wp_icon_questionnaire));
                break;
        }
    }
}
