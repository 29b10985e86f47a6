/*
 * Builds and immediately shows appointment alerts: confirmations for wait-list offers, wait-list
 * removal, cancelling by phone, video visit cancellation and eCheck-in, plus result and error
 * messages. Some launch methods only show an AlertInfo2 built by AppointmentHelper; the rest build
 * an AlertDialog directly or go through AlertDialogHelper. Confirmation dialogs never do the work
 * themselves: they call back through a WaitListEntryAction, ActionChoiceListener, CheckinListener
 * or AlertDialogListener, and for the wait-list confirmations only the positive button fires the
 * callback. All methods are static and keep no state, so each call builds a fresh dialog from the
 * given Context.
 */
package epic.mychart.android.library.appointments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.WaitListEntryAction;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.AlertInfo2;
import epic.mychart.android.library.general.PatientContext2;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.DeviceUtils;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers only; every method shows its dialog before returning and none keeps a reference
 * to it.
 */
public final class AppointmentDialogs {

    /**
     * Shows whatever AlertInfo2 AppointmentHelper.getVideoConferenceFullDialog returns; the
     * method's name does not affect which alert appears.
     */
    public static void launchAppointmentsList(@NonNull Context context) {
        AppointmentHelper.getVideoConferenceFullDialog(context).show(context);
    }

    /**
     * Shows the alert from AppointmentHelper.getVideoInitFailedDialog, in the same way as the
     * other launch methods.
     */
    public static void launchOffersList(@NonNull Context context) {
        AppointmentHelper.getVideoInitFailedDialog(context).show(context);
    }

    /**
     * Receives the choice made in the list shown by launchForAction, exactly once per item tap.
     */
    public interface ActionChoiceListener {
        void onActionSelected(@NonNull AppointmentRequests.ChangeAction action);
    }


    /**
     * Shows a titled list whose labels come from AppointmentHelper.getChangeTypeAlert and reports
     * the tapped item to the listener as a ChangeAction.
     */
    public static void launchForAction(@NonNull Context context, @NonNull final ActionChoiceListener listener) {
        AppointmentHelper.ChangeTypeAlert source = AppointmentHelper.getChangeTypeAlert(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The order of this array sets the item indexes the click handler below maps, so
        // reordering it requires changing the switch cases too.
        String[] alertList = new String[] {source.rescheduleAction, source.cancelAction};

        builder.setTitle(source.title);

        // An AlertDialog item list passes the tapped item's index as which, so index 0 maps to
        // RESCHEDULE and index 1 to CANCEL.
        builder.setItems(alertList, (dialog, which) -> {
            switch (which) {
                case 0:
                    listener.onActionSelected(AppointmentRequests.ChangeAction.RESCHEDULE);
                    break;
                case 1:
                    listener.onActionSelected(AppointmentRequests.ChangeAction.CANCEL);
                    break;
                // Any other index is reported as NONE rather than dropped, so the listener is
                // always called on a tap.
                default:
                    listener.onActionSelected(AppointmentRequests.ChangeAction.NONE);
                    break;
            }

            // The dialog is dismissed after the listener returns, so the listener runs while the
            // list is still showing.
            dialog.dismiss();
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the alert from AppointmentHelper.getVideoAlreadyConnectedDialog.
     */
    public static void launchAppointmentsPage(@NonNull Context context) {
        AppointmentHelper.getVideoAlreadyConnectedDialog(context).show(context);
    }

    /**
     * Shows the alert from AppointmentHelper.getVideoTestSucceededDialog.
     */
    public static void launchRescheduleFlow(@NonNull Context context) {
        AppointmentHelper.getVideoTestSucceededDialog(context).show(context);
    }

    /**
     * Shows the alert from AppointmentHelper.getVideoNotAllowedDialog.
     */
    public static void launchCheckinFlow(@NonNull Context context) {
        AppointmentHelper.getVideoNotAllowedDialog(context).show(context);
    }

    /**
     * Shows the alert from AppointmentHelper.getVideoCannotJoinDialog.
     */
    public static void launchTodayFlow(@NonNull Context context) {
        AppointmentHelper.getVideoCannotJoinDialog(context).show(context);
    }

    /**
     * The alert depends on optionsType, and AppointmentHelper may return null for a type it has no
     * alert for.
     */
    public static void launchDialog(@NonNull final Context context, @NonNull DeviceUtils.OptionsType optionsType) {
        AlertInfo2 alertInfo = AppointmentHelper.getVideoHardwareErrorDialog(context, optionsType);
        // A null result means nothing is shown, and the caller gets no signal of that.
        if (alertInfo != null) {
            alertInfo.show(context);
        }
    }

    /**
     * Show a dialog asking the patient to confirm accepting an offer for an Appointment. If they confirm,
     * the given action is run.
     *
     * @param context the current context
     * @param entry the WaitListEntry for which to accept the Offer
     * @param action The action to be taken if the patient confirms
     */
    public static void showAcceptOfferDialog(@NonNull final Context context, @NonNull WaitListEntry entry,
        @NonNull final WaitListEntryAction action) {
        // Nothing is shown unless the entry has an offer that carries an appointment; both checks
        // return silently, so the action can never run without an offered appointment.
        Offer offer = entry.getOffer();
        if (offer == null) {
            return;
        }

        String title = context.getString(R.string.wp_appointment_wait_list_accept_offer_alert_title);
        String message;

        AutoWaitListAppointment offeredAppt = offer.getAppointment();
        if (offeredAppt == null) {
            return;
        }

        Date offeredApptDate = offeredAppt.getDate();
        TimeZone offeredApptTimeZone = offeredAppt.getTimeZone();
        // Date and time are formatted in the offered appointment's own time zone, not the
        // device's, so a visit at 09:00 in its clinic's zone reads 09:00 wherever the phone is.
        String offeredAppointmentDate = DateFormatUtils.formatDate(context, offeredApptDate, DateFormatUtils.DateStyle.FULL, offeredApptTimeZone);
        String offeredAppointmentTime = DateFormatUtils.formatTime(context, offeredApptDate, DateFormatUtils.DateStyle.TIME, offeredApptTimeZone);

        AutoWaitListAppointment waitListedAppointment = entry.getWaitListedAppointment();
        // With no wait-listed appointment the message shows only the offered slot; otherwise it
        // shows both the offered slot and the appointment it would replace.
        if (waitListedAppointment == null) {
            //means patient was waitlisted with a stand alone waitlist entry
            message = context.getString(R.string.wp_appointment_accept_standalone_wait_list_offer_message,
                    offeredAppointmentDate, offeredAppointmentTime);
        } else {
            Date waitListedApptDate = waitListedAppointment.getDate();
            TimeZone waitListedApptTimeZone = waitListedAppointment.getTimeZone();
            String waitListedAppointmentDate = DateFormatUtils.formatDate(context, waitListedApptDate, DateFormatUtils.DateStyle.FULL, waitListedApptTimeZone);
            String waitListedAppointmentTime = DateFormatUtils.formatTime(context, waitListedApptDate, DateFormatUtils.DateStyle.TIME, waitListedApptTimeZone);

            // The argument order (offered date, offered time, wait-listed date, wait-listed time)
            // must match the placeholders in this string resource.
            message = context.getString(R.string.wp_appointment_wait_list_accept_offer_alert_message,
                    offeredAppointmentDate, offeredAppointmentTime, waitListedAppointmentDate,
                    waitListedAppointmentTime);
        }

        String scheduleActionTitle = context.getString(R.string.wp_appointment_wait_list_accept_offer_schedule_alert_action_title);
        String genericGoBack = context.getString(R.string.wp_generic_go_back);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        // One listener serves both buttons: positive runs the caller's action, negative does
        // nothing, and either way the dialog is dismissed.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        action.onAction();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                dialog.dismiss();
            }
        };

        // Because the dialog is cancelable, back or an outside tap closes it without calling the
        // click listener, so the action is not run.
        alertBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(scheduleActionTitle, listener)
                .setNegativeButton(genericGoBack, listener)
                .setCancelable(true);

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows a dialog asking the user to confirm that they'd like to decline a Wait List Offer for an appointment.
     * If they confirm, the given action is run.
     *
     * @param context current context
     * @param entry {@link WaitListEntry} to be declined
     * @param action The action to be taken if the user confirms
     */
    public static void showDeclineOfferDialog(@NonNull final Context context,
                                              @NonNull WaitListEntry entry,
                                              @NonNull final WaitListEntryAction action) {
        // Unlike the accept dialog, the offer is checked only when there is no wait-listed
        // appointment, so an entry with a wait-listed appointment gets this dialog even without an
        // offer.
        String title = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_title);
        String message;

        Date dateToDisplay;
        TimeZone timeZoneToDisplay;

        AutoWaitListAppointment waitListedAppointment = entry.getWaitListedAppointment();
        // A standalone entry shows the offered slot, since there is no existing appointment to
        // keep; returns silently if that slot is missing.
        if (waitListedAppointment == null) {
            //means patient was waitlisted with a stand alone waitlist entry

            AutoWaitListAppointment offeredAppt = entry.getOffer() != null ?
                    entry.getOffer().getAppointment() : null;

            if (offeredAppt == null) {
                return;
            }

            dateToDisplay = offeredAppt.getDate();
            timeZoneToDisplay = offeredAppt.getTimeZone();

            String offeredAppointmentDate = DateFormatUtils.formatDate(context, dateToDisplay, DateFormatUtils.DateStyle.FULL, timeZoneToDisplay);
            String offeredAppointmentTime = DateFormatUtils.formatTime(context, dateToDisplay, DateFormatUtils.DateStyle.TIME, timeZoneToDisplay);

            message = context.getString(R.string.wp_appointment_decline_standalone_wait_list_offer_message,
                    offeredAppointmentDate, offeredAppointmentTime);

        } else {
            //means patient was waitlisted for an existing appointment

            dateToDisplay = waitListedAppointment.getDate();
            // An entry tied to an existing appointment shows that appointment's date and time, not
            // the offer's, each in its own time zone.
            timeZoneToDisplay = waitListedAppointment.getTimeZone();

            String waitListedAppointmentDate = DateFormatUtils.formatDate(context, dateToDisplay, DateFormatUtils.DateStyle.FULL, timeZoneToDisplay);
            String waitListedAppointmentTime = DateFormatUtils.formatTime(context, dateToDisplay, DateFormatUtils.DateStyle.TIME, timeZoneToDisplay);

            message = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_message,
                    waitListedAppointmentDate, waitListedAppointmentTime);
        }

        String declineActionTitle = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_action_title);
        String genericGoBack = context.getString(R.string.wp_generic_go_back);

        // Same handling as the accept dialog: only the positive button runs the action, and every
        // click dismisses.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        action.onAction();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                dialog.dismiss();
            }
        };

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        // Cancelable, so dismissing by back or outside tap runs nothing.
        alertBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(declineActionTitle, listener)
                .setNegativeButton(genericGoBack, listener)
                .setCancelable(true);

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows an alert dialog to the user indicating that the app could not schedule the appointment after accepting the offer.
     *
     * @param context current context
     */
    public static void showSchedulingFailedAlert(@NonNull final Context context) {
        // Title and message are both fixed resources, so this alert does not vary with the failed
        // request.
        String title = context.getString(R.string.wp_appointment_alert_scheduling_failed_title);
        String message = context.getString(R.string.wp_appointment_alert_scheduling_failed_message);
        AlertDialogHelper.showAlert(context, title, message);
    }


    /**
     * Shows the appropriate response to a Respond to Offer call to the user.
     *
     * @param context current context
     * @param response the {@link RespondToOfferResponse}
     * @param accept true if user accepted an offer; false otherwise.
     */
    public static void showRespondToOfferResult(@NonNull final Context context, @NonNull final RespondToOfferResponse response, boolean accept) {
        // Both start empty so every branch that sets neither leaves an empty pair, which the check
        // at the end turns into showing no alert.
        String title = "";
        String message = "";

        // The overall status is checked first; only when it is neither Success nor Pending does
        // the offer status pick the message.
        switch (response.getStatus()) {
            // A successful accept reports the booked appointment's date and time in its time zone;
            // a successful decline sets no text, so it ends silently.
            case Success:
                if (accept) {
                    Appointment appt = response.getAppointment();
                    Date offerDate = appt.getDateTime();
                    TimeZone timeZone = appt.getTimeZone();

                    String offerDateString = DateFormatUtils.formatDate(context, offerDate, DateFormatUtils.DateStyle.FULL, timeZone);
                    String offerTimeString = DateFormatUtils.formatTime(context, offerDate, DateFormatUtils.DateStyle.TIME, timeZone);

                    title = context.getString(R.string.wp_futureappointment_alert_offersuccess_title);
                    message = context.getString(R.string.wp_futureappointment_alert_offersuccess, offerDateString, offerTimeString);
                }
                break;
            // Pending gets its own wording for accept and decline, since the request has not
            // finished yet.
            case Pending:
                if (accept) {
                    title = context.getString(R.string.wp_futureappointment_alert_respondpending_accept_title);
                    message = context.getString(R.string.wp_futureappointment_alert_respondpending_accept);
                } else {
                    title = context.getString(R.string.wp_futureappointment_alert_respondpending_decline_title);
                    message = context.getString(R.string.wp_futureappointment_alert_respondpending_decline);
                }
                break;
            default:
                // Each offer status gives a message only for the choice it conflicts with; for
                // example declining an already Accepted offer explains that, while accepting it
                // sets nothing.
                switch (response.getOfferStatus()) {
                    case Active:
                        if (accept) {
                            title = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_title);
                            message = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_message);
                        } else {
                            title = context.getString(R.string.wp_wait_list_decline_offer_failure_alert_title);
                            message = context.getString(R.string.wp_wait_list_decline_offer_failure_alert_message);
                        }
                        break;
                    // A failed accept of an Accepted offer leaves both strings empty, so no alert
                    // appears.
                    case Accepted:
                        if (!accept) {
                            title = context.getString(R.string.wp_wait_list_offer_already_accept_alert_title);
                            message = context.getString(R.string.wp_wait_list_offer_already_accept_alert_message);
                        }
                        break;
                    case Declined:
                        if (accept) {
                            title = context.getString(R.string.wp_wait_list_offer_already_declined_alert_title);
                            message = context.getString(R.string.wp_wait_list_offer_already_declined_alert_message);
                        }
                        break;
                    // An Expired offer matters only for an accept; the title is shared with the
                    // Active accept case while the message explains expiry.
                    case Expired:
                        if (accept) {
                            title = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_title);
                            message = context.getString(R.string.wp_wait_list_offer_expired_alert_message);
                        }
                        break;
                    // Any other offer status sets only a retry message, leaving the title empty;
                    // the alert is still shown since the message is non-blank.
                    default:
                        message = context.getString(R.string.wp_futureappointment_alert_respondfail_tryagain);
                        break;
                }
        }

        // An alert appears if either the title or the message has text; only both blank skips it.
        if (StringUtils.isNullOrWhiteSpace(title) && StringUtils.isNullOrWhiteSpace(message)) {
            return;
        }
        AlertDialogHelper.showAlert(context, title, message);
    }

    /**
     * Offers to call the number returned by the appointment's getLocationName; when that is blank
     * nothing is shown at all.
     */
    public static void showCancelPhoneDialog(@NonNull final Context context, @NonNull Appointment appointment) {
        final String phoneNumber = appointment.getLocationName();
        if (StringUtils.isNullOrWhiteSpace(phoneNumber)) {
            return;
        }

        // The message resource depends on isUpcomingED, and both are formatted with the phone
        // number as their argument.
        int messageTxt;
        if (appointment.isUpcomingED()) {
            messageTxt = R.string.wp_visit_cancel_phone_alert_message;
        }
        else {
            messageTxt = R.string.wp_futureappointment_calltocancel;
        }

        String message = context.getString(messageTxt, phoneNumber);
        String positiveButton = context.getString(R.string.wp_futureappointment_makecall);
        String negativeButton = context.getString(R.string.wp_futureappointment_donotmakecall);
        // The title is null, so the alert has only a message and the call and do-not-call buttons.
        AlertDialogHelper.showAlert(context, null, message, positiveButton, negativeButton, new AlertDialogHelper.AlertDialogListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // The call is placed only when the context is a MyChartActivity; any other context
                // closes the dialog without calling.
                if (context instanceof MyChartActivity) {
                    TextViewUtils.callPhoneNumber((MyChartActivity) context, phoneNumber);
                }
            }
            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {}
            @Override
            public void onCancel(DialogInterface dialog) {}
        });
    }

    public interface CheckinListener {
        void onCheckinSelected(@NonNull Appointment appointment);
    }

    /**
     * The title from AppointmentHelper.getCheckInTitle fills the dialog title, the go-to button
     * label and the message.
     */
    public static void showEcheckinDialog(@NonNull final Context context, @NonNull final Appointment appointment, @NonNull final CheckinListener listener) {
        String appointmentTitle = AppointmentHelper.getCheckInTitle(context, appointment);
        String gotoEcheckin = context.getString(R.string.wp_futureappointment_goto_echeckin, appointmentTitle);
        String notNowEcheckin = context.getString(R.string.wp_futureappointment_notnow_echeckin);

        String title = context.getString(R.string.wp_futureappointment_echeckin_title, appointmentTitle);

        // With mobile-optimized web enabled the alert offers to start check-in and passes the
        // appointment to the listener on the positive button; otherwise it only tells the user to
        // use the website, and the listener is never called.
        if (WebRequestHelper.isMobileOptimizedWebEnabled()) {
            AlertDialogHelper.showAlert(context, title, context.getString(R.string.wp_futureappointment_echeckin_message_alert, appointmentTitle), gotoEcheckin, notNowEcheckin, new AlertDialogHelper.AlertDialogListener() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    listener.onCheckinSelected(appointment);
                }
                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {}
                @Override
                public void onCancel(DialogInterface dialog) {}
            });

        } else {
            AlertDialogHelper.showAlert(context, title, context.getString(R.string.wp_futureappointment_echeckin_website_message_alert, appointmentTitle));
        }

    }


    public static void showCancelVideoVisitDialog(@NonNull Context context,
                                      @NonNull AlertDialogHelper.AlertDialogListener listener) {
        // The caller's listener receives all button and cancel events directly, so it alone
        // decides what a confirmation does.
        AlertDialogHelper.showAlert(context, R.string.wp_futureappointment_cancelvideotext, R.string.wp_futureappointment_cancelvideotitle, R.string.wp_futureappointment_cancelvideoyes, R.string.wp_futureappointment_cancelvideono, listener);
    }

    /**
     * Shows an Alert Dialog asking for confirmation for removing the patient from the Wait List. If they
     * choose to confirm then the given {@link WaitListEntryAction} is run.
     *
     * @param context current context
     * @param action the action to call if the user confirms their removal from the Wait List
     */
    public static void showConfirmationAlert(@NonNull final Context context, @NonNull final WaitListEntryAction action) {
        // Title, message and button labels all come from
        // AppointmentHelper.getWaitListRemovalAlert.
        AppointmentHelper.WaitListRemovalAlert source = AppointmentHelper.getWaitListRemovalAlert(context);

        // The get-off label is the positive button, so only that choice runs the action; staying
        // on or cancelling does nothing.
        AlertDialogHelper.showAlert(context, source.title, source.message, source.getOffAction, source.stayOnAction, new AlertDialogHelper.AlertDialogListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                action.onAction();
            }
            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {}
            @Override
            public void onCancel(DialogInterface dialog) {}
        });
    }

    public static void showCancelConfirmation(@NonNull final Context context, @NonNull final WaitListEntryAction action) {
        // Labels come from AppointmentHelper.getCopayAlert.
        AppointmentHelper.CopayAlert source = AppointmentHelper.getCopayAlert(context);

        // The pay-now label is the positive button and runs the action; the cancel label and
        // dismissal do nothing.
        AlertDialogHelper.showAlert(context, source.title, source.message, source.payNowAction, source.cancelAction, new AlertDialogHelper.AlertDialogListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                action.onAction();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {}

            @Override
            public void onCancel(DialogInterface dialog) {}
        });
    }

    /**
     * The title is fixed, while isUpcomingED chooses between the visit and appointment wording of
     * the message.
     */
    public static void showCancelErrorAlert(@NonNull final Context context, @NonNull Appointment appointment) {
        int errorMessageId;
        if (appointment.isUpcomingED()) {
            errorMessageId = R.string.wp_visit_error_cancel_alert_message;
        }
        else {
            errorMessageId = R.string.wp_appointment_error_cancel_alert_message;
        }

        //Show the user an alert indicating their appointment wasn't cancelled
        AlertDialogHelper.showAlert(context, R.string.wp_appointment_error_cancel_alert_title, errorMessageId);
    }

    /**
     * A null or blank error code shows nothing, even though the defaults are already set.
     */
    public static void showVideoVisitError(@NonNull Context context, String errorCode) {
        int msgId = R.string.wp_videovisit_errormsg;
        int titleId = R.string.wp_videovisit_errortitle;
        if (StringUtils.isNullOrWhiteSpace(errorCode)) {
            return;
        }

        // Three known codes each get a specific message under the same title; any other non-blank
        // code keeps the generic message.
        switch (errorCode) {
            case "vidyo_error_lost_internet":
                msgId = R.string.wp_videovisit_lostconnectionmsg;
                break;

            case "vidyo_error_kicked_out":
                msgId = R.string.wp_videovisit_kickedoutmsg;
                break;

            case "vidyo_error_background_timeout":
                msgId = R.string.wp_videovisit_backgroundtimeoutmsg;
                break;
        }

        // Show prompt
        AlertDialogHelper.showAlert(context, titleId, msgId);
    }

    /**
     * Tells the user that the appointment was rescheduled. If reschedule instructions are configured they are
     * shown with the message in an alert dialog; otherwise the message is shown in a {@link android.widget.Toast}.
     *
     * @param context current context
     */
    public static void showRescheduleInstructions(@NonNull final Context context) {
        // Any configured reschedule instructions are appended after a blank line to the fixed
        // rescheduled message.
        final String instructions = PatientContext2.getInstructions(context, PatientContext2.InstructionType.RescheduleInstructions);
        final String rescheduledApptMsg = context.getString(R.string.wp_futureappointment_rescheduledappt);
        // The alert needs a tap to close, so it is used only when there are instructions to read.
        if (!TextUtil.isEmpty(instructions)) {
            AlertDialogHelper.showAlert(context, null, rescheduledApptMsg + "\n\n" + instructions);
        } else {
            // Without instructions the message appears as a short Toast instead of a dialog.
            Toast.makeText(context, rescheduledApptMsg, Toast.LENGTH_SHORT).show();
        }
    }
}
