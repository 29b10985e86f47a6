/*
 * Builds the display state of one appointment card once, in the constructor, from an Appointment.
 * It settles the date zone, the labels and the visibility flags, then exposes them through plain
 * getters and setters. Labels are kept as TextProvider objects and become strings only when a
 * getter is given a Context, so text resolves against the caller's resources. The card's two user
 * actions go to an optional AppointmentCardListener with the appointment, and the action request
 * also passes this view model. None of the state is observable, so views must read the getters
 * again after any setter is called.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentHelper;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.shared.display.DateStrings;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.TimeZone;

/**
 * View model backing an appointment card.
 */
public class AppointmentCardViewModel implements AppointmentViewModel3{
    @NonNull
    private Appointment appointment;

    /**
     * Date and time zone for the card, built from the appointment's date-time; bindAppointment
     * picks which zone is used.
     */
    @Nullable
    private DateStrings dateAndZone;

    @Nullable
    private TextProvider timeLabel;
    @Nullable
    private TextProvider dateLabel;
    @Nullable
    private TextProvider providerLabel;
    @Nullable
    private TextProvider locationLabel;
    @Nullable
    private TextProvider statusLabel;

    /**
     * Every show flag starts false, and only the constructor and bindAppointment turn flags on, so
     * a flag not set there stays hidden.
     */
    private boolean showTime = false;
    private boolean showDate = false;
    private boolean showProvider = false;
    private boolean showLocation = false;
    private boolean showAction = false;

    @Nullable
    private AppointmentCardListener listener;

    public interface AppointmentCardListener {
        void onDetailsRequested(Appointment appointment);
        void onActionRequested(AppointmentViewModel3 viewModel, Appointment appointment);
    }

    /**
     * The appointment field must be assigned before bindAppointment runs, because bindAppointment
     * reads this.appointment rather than its parameter when checking the start time.
     */
    public AppointmentCardViewModel(@NonNull Appointment appointment, @Nullable AppointmentCardListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        bindAppointment(appointment);
        // When isAdmissionOrLD is true, bindProvider can fall back to the location's name in the
        // status label; otherwise bindLocation only ever sets the provider name as the location
        // label.
        if(appointment.isAdmissionOrLD())
            bindProvider(appointment);
        else
            bindLocation(appointment);

        // Runs after bindAppointment, so the time flag depends only on whether the appointment's
        // organization is active.
        setShowTime(appointment.isOrganizationActive());
    }

    /**
     * Calls listener method to perform appointment action.
     */
    public void onSelected() {
        // With no listener, selection does nothing; the view model itself is passed so the
        // listener can act on this particular card.
        if(listener == null) return;
        listener.onActionRequested(this, appointment);
    }

    /**
     * Calls listener method to request the appointment's details.
     */
    public void onDetailsSelected() {
        if(listener == null) return;
        listener.onDetailsRequested(appointment);
    }

    private void bindAppointment(@NonNull final Appointment appointment) {
        // Telemedicine times are shown in the device's default zone, and all other appointments
        // use the appointment's own zone.
        TimeZone zone = appointment.isTelemedicine() ? TimeZone.getDefault() : appointment.getTimeZone();
        setDateAndZone(new DateStrings(appointment.getDateTime(), zone));
        setProviderLabel(appointment.getAppointmentTypeText());

        // For telemedicine the provider row and the date row exclude each other: a joinable video
        // visit shows the provider row and hides the date, and otherwise the reverse. Other
        // appointments leave both flags false.
        if(appointment.isTelemedicine()) {
            boolean shouldShowVideoVisit = AppointmentHelper.canJoinVideoVisit(appointment);
            setShowProvider(shouldShowVideoVisit);
            setShowDate(!shouldShowVideoVisit);
        }

        setShowLocation(AppointmentHelper.isAnyCheckInPending(appointment));

        // The time label is built only when the start time differs, and its text is computed in
        // resolve by reading the appointment field at that moment.
        if(AppointmentHelper.hasDifferentStartTime(this.appointment)) {
            setTimeLabel(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                public String resolve(@NonNull Context context) {
                    return AppointmentHelper.getArrivalOrJoinTimeText(context, AppointmentCardViewModel.this.appointment);
                }
            }));
        } else {
            setTimeLabel((TextProvider) null);
        }

        // There is no date label when the time is TBD or the appointment is an upcoming emergency
        // visit; otherwise the expected time text is resolved on demand from the captured
        // appointment.
        if(!appointment.isTimeTbd() && !appointment.isUpcomingED()) {
            setDateLabel(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Override
                public String resolve(@NonNull Context context) {
                    return AppointmentHelper.getExpectedTimeText(context, appointment);
                }
            }));
        } else {
            setDateLabel((TextProvider) null);
        }

        // The action is shown when appointment details are enabled, the organization is active,
        // or a pre-admission applies.
        boolean hasPreLegacyIntake = appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission &&
                appointment.getProcedureCount() == 0 && SessionStore.getCurrentAccount().hasSecurityPoint("PREADMISSION");
        // The && chain short-circuits, so the current account's security point is looked up only
        // for upcoming admissions with zero procedures.
        setShowAction((SessionStore.hasFeature("APPTDETAILS") ||
                appointment.isOrganizationActive() ||
                hasPreLegacyIntake));
    }

    /**
     * Sets the location label to the primary provider's name. With no primary provider the label
     * stays null, and getLocationLabel returns null.
     */
    private void bindLocation(@NonNull final Appointment appointment) {
        if (appointment.getPrimaryProvider() != null) {
            setLocationLabel(new TextProvider.PlainTextProvider(appointment.getPrimaryProvider().getName()));
        }
    }

    /**
     * Prefers the primary provider's name as the location label. Only when there is no provider
     * does the location's display name go into the status label, and with neither both labels stay
     * null.
     */
    private void bindProvider(@NonNull final Appointment appointment) {
        if (appointment.getPrimaryProvider() != null) {
            setLocationLabel(new TextProvider.PlainTextProvider(appointment.getPrimaryProvider().getName()));
        } else if(appointment.getLocation() != null) {
            setStatusLabel((new TextProvider.PlainTextProvider(appointment.getLocation().getDisplayName())));
        }
    }

    public void setDateAndZone(@Nullable DateStrings dateAndZone) {
        this.dateAndZone = dateAndZone;
    }

    public DateStrings getDateAndZone() {
        return this.dateAndZone;
    }

    public void setTimeLabel(@Nullable TextProvider timeLabel) {
        this.timeLabel = timeLabel;
    }

    /**
     * Each label getter returns null for an unset label and otherwise resolves the TextProvider
     * with the given Context, so one view model can produce text for different resources.
     */
    @Nullable
    public String getTimeLabel(Context context) {
        return timeLabel == null ? null : timeLabel.getString(context);
    }

    public void setDateLabel(@Nullable TextProvider dateLabel) {
        this.dateLabel = dateLabel;
    }

    @Nullable
    public String getDateLabel(Context context) {
        return dateLabel == null ? null : dateLabel.getString(context);
    }

    @Nullable
    public String getProviderLabel(Context context) {
        return providerLabel == null ? null : providerLabel.getString(context);
    }

    public void setProviderLabel(@Nullable TextProvider providerLabel) {
        this.providerLabel = providerLabel;
    }

    @Nullable
    public String getLocationLabel(Context context) {
        return locationLabel == null ? null : locationLabel.getString(context);
    }

    public void setLocationLabel(@Nullable TextProvider locationLabel) {
        this.locationLabel = locationLabel;
    }

    @Nullable
    public String getStatusLabel(Context context) {
        return statusLabel == null ? null : statusLabel.getString(context);
    }

    public void setStatusLabel(@Nullable TextProvider statusLabel) {
        this.statusLabel = statusLabel;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public boolean isShowProvider() {
        return showProvider;
    }

    public void setShowProvider(boolean showProvider) {
        this.showProvider = showProvider;
    }

    public boolean isShowLocation() {
        return showLocation;
    }

    public void setShowLocation(boolean showLocation) {
        this.showLocation = showLocation;
    }

    public boolean isShowAction() {
        return showAction;
    }

    public void setShowAction(boolean showAction) {
        this.showAction = showAction;
    }
}
