/*
 * Builds the labels, icons and click handling for the buttons attached to one appointment, and
 * forwards user actions to an optional ActionListener. The constructor asks AppointmentRequests
 * once for the cancel/reschedule option, then uses it to fill the primary button and the accept
 * text. The text fields hold providers that become strings only when a getter is given a Context.
 * The click methods work out their own inputs at click time, and performPrimaryAction asks for the
 * option again, so the stored action type only drives what is displayed. Every click method does
 * nothing when no listener was supplied.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.shared.display.IconData;

/**
 * A view model for frequently used buttons that interact with an Appointment. This view model provides
 * simple click handlers that will trigger events gated by the context of this Appointment. This view model is also
 * capable of providing common text and icons resources/strings for buttons.
 */
public class AppointmentActions {
    /**
     * Every text provider and click handler reads this appointment; the constructor sets it and
     * nothing reassigns it afterwards.
     */
    @NonNull private Appointment appointment;

    /**
     * Receives every click callback; when it is null, each click method returns without effect.
     */
    @Nullable private ActionListener listener;

    /**
     * These providers are resolved lazily: each getter turns its provider into a string with the
     * Context passed in, and a null provider makes the getter return null.
     */
    @Nullable private TextProvider primaryText;
    @Nullable private TextProvider subtitleText;
    @Nullable private TextProvider secondaryText;

    /**
     * Holds the text for the primary button's action and stays null when the option is NONE; it
     * has a getter but no setter.
     */
    @Nullable private TextProvider acceptText;

    /**
     * Stays null for the NONE option.
     */
    @Nullable private IconData primaryButton;
    /**
     * Set only when the appointment's scheduled time is visible.
     */
    @Nullable private IconData secondaryButton;

    /**
     * Starts as NONE until the constructor stores the computed option.
     */
    @NonNull private AppointmentRequests.CancelOrReschedule actionType = AppointmentRequests.CancelOrReschedule.NONE;

    public AppointmentActions(@NonNull final Appointment appointment, @Nullable ActionListener listener) {
        this.appointment = appointment;
        this.listener = listener;
        // The expected-time text is rebuilt on each getPrimaryText call, so it uses the resources
        // of whatever Context is passed at that moment.
        setPrimaryText(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Override
            public String resolve(@NonNull Context context) {
                return AppointmentHelper.getExpectedTimeText(context, appointment);
            }
        }));
        // shareAppointment also reads this provider, so replacing it through setSubtitleText
        // changes what is shared.
        setSubtitleText(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
            @Nullable
            @Override
            public String resolve(@NonNull Context context) {
                return AppointmentHelper.getArrivalOrJoinTimeText(context, appointment);
            }
        }));
        // Unlike the two providers above, the duration provider is obtained once, here at
        // construction.
        setSecondaryText(AppointmentHelper.getDurationText(this.appointment));

        // The option is stored before the switch, so getActionType reports the same option that
        // configures the button below.
        AppointmentRequests.CancelOrReschedule action = AppointmentRequests.getCancelRescheduleOption(appointment);
        setActionType(action);
        switch (action) {
            case CANCEL_RESCHEDULE:
                TextProvider changeAppt =
                        new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_change_appointment_button_title_cancel_reschedule);
                IconData changeIconData = new IconData(changeAppt, R.drawable.wp_icon_change_appointment);
                setPrimaryButton(changeIconData);
                acceptText = new TextProvider.ResourceTextProvider(R.string.wp_appointment_acc_cancel_reschedule_appointment_button);
                break;
            case CANCEL:
                // The count selects the plural form. For example, an appointment with 3 component
                // appointments selects the form for 3, and one without components selects the form
                // for 1. The count is captured once here, so later changes to the component list
                // do not alter either label.
                final int appointmentCount =
                        appointment.hasComponentAppointments() ? appointment.getComponentAppointments().size() : 1;
                TextProvider cancelAppt = new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                    @Override
                    public String resolve(@NonNull Context context) {
                        // The order of checks matters: an upcoming ED visit gets the visit wording
                        // even if its e-visit flag is also set. E-visits insert the custom e-visit
                        // title, and every other appointment uses the counted plural.
                        if (appointment != null && appointment.isUpcomingED()) {
                            return context.getResources().getString(R.string.wp_future_visit_change_visit_button_title_cancel);
                        } else if (appointment != null && appointment.hasEVisitFlag()) {
                            return context.getResources().getString(R.string.wp_future_appointment_change_appointment_button_title_cancel_evisit,
                                    CustomStrings.getString(context, CustomStrings.InstructionType.EVisitTitle));
                        } else {
                            return context.getResources().getQuantityString(R.plurals.wp_future_appointment_change_appointment_button_title_cancel,
                                    appointmentCount);
                        }
                    }
                });
                IconData cancelIconData = new IconData(cancelAppt, R.drawable.wp_icon_cancel);
                setPrimaryButton(cancelIconData);
                acceptText = new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                    @Override
                    public String resolve(@NonNull Context context) {
                        // Mirrors the label above but has no e-visit branch, so e-visits get the
                        // counted plural here.
                        if (appointment != null && appointment.isUpcomingED()) {
                            return context.getResources().getString(R.string.wp_visit_acc_cancel_visit_button);
                        } else {
                            return context.getResources().getQuantityString(R.plurals.wp_appointment_acc_cancel_appointment_button,
                                    appointmentCount);
                        }

                    }
                });
                break;
            case RESCHEDULE:
                TextProvider rescheduleAppt =
                        new TextProvider.ResourceTextProvider(R.string.wp_future_appointment_change_appointment_button_title_reschedule);
                IconData rescheduleIconData = new IconData(rescheduleAppt, R.drawable.wp_icon_change_appointment);
                setPrimaryButton(rescheduleIconData);
                acceptText = new TextProvider.ResourceTextProvider(R.string.wp_appointment_acc_reschedule_appointment_button);
                break;
            // NONE leaves primaryButton and acceptText null.
            case NONE:
            default:
                break;

        }

        // Add-to-calendar depends only on whether the scheduled time is visible, not on the
        // cancel/reschedule option.
        if (AppointmentHelper.isScheduledTimeVisible(appointment)) {
            TextProvider addToCalendar =
                    new TextProvider.ResourceTextProvider(R.string.wp_appointments_add_to_calendar_alert_action_title);
            IconData addToCalIconData = new IconData(addToCalendar, R.drawable.wp_icon_add_to_cal);
            setSecondaryButton(addToCalIconData);
        }
    }

    /**
     * Performs a primary action (cancel or reschedule) based on the result of {@link AppointmentRequests#getCancelRescheduleOption(Appointment)}
     */
    public void performPrimaryAction() {
        // The option is evaluated again here instead of being read from actionType, so a
        // setActionType call never changes which callback fires.
        AppointmentRequests.CancelOrReschedule action = AppointmentRequests.getCancelRescheduleOption(appointment);
        switch (action) {
            // CANCEL_RESCHEDULE and RESCHEDULE go straight to the listener; only CANCEL also
            // consults the contact method.
            case CANCEL_RESCHEDULE:
                if (listener != null) {
                    listener.onCancelReschedule(appointment);
                }
                break;
            case CANCEL:
                performCancelAction();
                break;
            case RESCHEDULE:
                if (listener != null) {
                    listener.onReschedule(appointment);
                }
                break;
            case NONE:
            default:
                break;
        }
    }

    /* Picks the cancel callback based on the appointment's contact method */
    private void performCancelAction() {
        if (listener == null) {
            return;
        }

        // DIRECT, REQUEST and CALL each map to their own callback, and NONE maps to onNoneAction.
        // Because the switch has no default branch, any other constant fires no callback.
        AppointmentRequests.ContactMethod method = AppointmentRequests.getContactMethod(appointment);
        switch (method) {
            case DIRECT:
                listener.onDirectRequest(appointment);
                break;
            case REQUEST:
                listener.onRequest(appointment);
                break;
            case CALL:
                // Call location only if the appt has a location to call
                if (StringUtils.isNullOrWhiteSpace(appointment.getLocationName())) {
                    // A null, empty or whitespace-only location name turns CALL into the same
                    // handling as NONE.
                    listener.onNoneAction(appointment);
                } else {
                    listener.onCall(appointment);
                }
                break;
            case NONE:
                listener.onNoneAction(appointment);
                break;
        }
    }

    /**
     * Sends the early-arrival reason and the resolved subtitle to onShare, and returns quietly
     * otherwise.
     */
    public void shareAppointment(Context context) {
        if (listener == null) {
            return;
        }

        String earlyArrivalTitle = appointment.getEarlyArrivalReason();
        String earlyArrivalTime = getSubtitleText(context);

        // onShare takes @NonNull strings, so a null or blank value for either the reason or the
        // time stops here.
        if (StringUtils.isNullOrWhiteSpace(earlyArrivalTitle) || StringUtils.isNullOrWhiteSpace(earlyArrivalTime)) {
            return;
        }

        listener.onShare(earlyArrivalTitle, earlyArrivalTime);
    }

    /**
     * Forwards the appointment to onDetailsRequested when a listener exists.
     */
    public void openDetails() {
        if (listener == null) {
            return;
        }

        listener.onDetailsRequested(appointment);
    }

    @Nullable
    public String getPrimaryText(Context context) {
        return primaryText == null ? null : primaryText.getString(context);
    }

    public void setPrimaryText(@Nullable TextProvider primaryText) {
        this.primaryText = primaryText;
    }

    @Nullable
    public String getSecondaryText(Context context) {
        return secondaryText == null ? null : secondaryText.getString(context);
    }

    public void setSecondaryText(@Nullable TextProvider secondaryText) {
        this.secondaryText = secondaryText;
    }

    @Nullable
    public String getSubtitleText(Context context) {
        return subtitleText == null ? null : subtitleText.getString(context);
    }

    public void setSubtitleText(@Nullable TextProvider subtitleText) {
        this.subtitleText = subtitleText;
    }

    /**
     * Applies the same two checks as shareAppointment, but reads the arrival or join time directly
     * instead of through subtitleText, so it ignores a subtitle replaced with setSubtitleText. It
     * also does not require a listener.
     */
    public boolean isShareable(@NonNull Context context) {
        String earlyArrivalTitle = appointment.getEarlyArrivalReason();
        String earlyArrivalTime = AppointmentHelper.getArrivalOrJoinTimeText(context, appointment);
        return !StringUtils.isNullOrWhiteSpace(earlyArrivalTitle) && !StringUtils.isNullOrWhiteSpace(earlyArrivalTime);
    }

    @Nullable
    public IconData getPrimaryButton() {
        return primaryButton;
    }

    public void setPrimaryButton(@Nullable IconData primaryButton) {
        this.primaryButton = primaryButton;
    }

    @Nullable
    public IconData getSecondaryButton() {
        return secondaryButton;
    }

    public void setSecondaryButton(@Nullable IconData secondaryButton) {
        this.secondaryButton = secondaryButton;
    }

    /**
     * Returns the option computed at construction, or a value set later; performPrimaryAction does
     * not consult it.
     */
    @NonNull
    public AppointmentRequests.CancelOrReschedule getActionType() {
        return actionType;
    }

    public void setActionType(@NonNull AppointmentRequests.CancelOrReschedule actionType) {
        this.actionType = actionType;
    }

    /**
     * Returns null when the option was NONE, because acceptText was never assigned.
     */
    @Nullable
    public String getAcceptText(Context context) {
        return acceptText == null ? null : acceptText.getString(context);
    }

    /**
     * Common callback for Appointment actions.
     */
    public interface ActionListener {
        /**
         * Callback that will be invoked when the Appointment should be cancelled or rescheduled.
         *
         * @param appt the target of the Appointment action.
         */
        void onCancelReschedule(@NonNull Appointment appt);

        /**
         * Callback to handle canceling an appointment
         */
        void onDirectRequest(@NonNull Appointment appointment);

        /**
         * Callback to handle canceling an appointment via a request to the organization.
         */
        void onRequest(@NonNull Appointment appointment);

        /**
         * Callback to handle canceling an appointment via a phone call to the organization
         */
        void onCall(@NonNull Appointment appointment);

        /**
         * Callback to handle canceling an appointment when there are no methods of canceling the appointment
         */
        void onNoneAction(@NonNull Appointment appointment);

        /**
         * Callback that will be invoked when the Appointment should rescheduled.
         */
        void onReschedule(@NonNull Appointment appointment);

        /**
         * Callback that will invoked to fire an implicit share event.
         */
        void onShare(@NonNull String title, @NonNull String dateText);

        /**
         * Callback to open the appointment details for viewing.
         *
         * @param appointment the appointment to be viewed
         */
        void onDetailsRequested(@NonNull Appointment appointment);
    }
}
