/*
 * Builds the display state for a past appointment's action area in the constructor. It sets the
 * header, discharge, provider, department and date labels, and decides whether the visit summary
 * and notes buttons appear. Each button is gated twice: first by a per-appointment check
 * (organization active or the VISITSUMMARY session feature for visit summary, AppointmentHelper
 * for notes), then by the session-wide PANEL_APPOINTMENTS feature. openVisitSummary and openNotes
 * re-run their gate when called, clear the appointment's not-viewed flag, reset the observable
 * action-in-progress value to false, and pass the appointment to the optional ActionListener.
 * Labels are stored as TextProviders and become strings only when a Context is handed to the
 * getters.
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
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.shared.display.DateStrings;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Date;

/**
 * Apart from actionInProgress and the appointment's not-viewed flag, state is fixed after
 * construction unless a caller uses the public setters.
 */
public class AppointmentActionsViewModel implements AppointmentViewModel3 {
    //region Listener
    public interface ActionListener {
        /**
         * Receives the appointment after its not-viewed flag has already been set to false.
         */
        void onVisitSummary(Appointment appointment);
        void onSurvey(Appointment appointment);
        void onNotes(Appointment appointment);
        /**
         * Called just before onVisitSummary or onNotes, and only when the appointment was still
         * marked not viewed at that moment, so it fires at most once per unviewed appointment.
         */
        void onActionStarted();
    }
    //endregion

    private @NonNull Appointment appointment;
    /**
     * May be null; each listener call in this class is skipped when it is.
     */
    private @Nullable ActionListener listener;

    //region Properties
    private @Nullable TextProvider headerLabel;
    private @Nullable TextProvider dischargeLabel;
    private @Nullable TextProvider providerLabel;
    private @Nullable TextProvider departmentLabel;
    private @Nullable DateStrings dateInfo;
    /**
     * Starts false, is then set from AppointmentHelper.canShowVisitSummary in the constructor, and
     * is set back to false by openVisitSummary and openNotes.
     */
    private @NonNull final PEChangeObservable<Boolean> actionInProgress = new PEChangeObservable<>(false);
    /**
     * Mirrors isOrganizationActive at construction; unlike visitSummaryAllowed it ignores the
     * VISITSUMMARY session feature.
     */
    private boolean canViewSummary = false;
    private boolean visitSummaryAllowed = false;
    private boolean notesSupported = false;

    /**
     * The shown flags combine the per-appointment checks with the PANEL_APPOINTMENTS feature, and
     * a button's IconData is built only when its flag is true, so a false flag leaves that button
     * null.
     */
    private boolean visitSummaryShown = false;
    private boolean notesShown = false;
    private @Nullable IconData notesButton;
    private @Nullable IconData visitSummaryButton;
    //endregion

    //region Constructor
    public AppointmentActionsViewModel(@NonNull final Appointment appointment, @Nullable ActionListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        // getAppointmentTypeText already yields a TextProvider, so the header is resolved lazily
        // like the other labels.
        setHeaderLabel(appointment.getAppointmentTypeText());

        // Discharge label for past admissions
        if (appointment.getVisitCategory() == Appointment.VisitCategory.PastAdmission) {
            // Resolved on every call with the caller's Context, so the text uses that Context's
            // resources; the date is formatted in the appointment's effective time zone, not the
            // device zone.
            setDischargeLabel(new TextProvider.StringTextProvider(new TextProvider.StringTextProvider.StringSource() {
                @Nullable
                @Override
                public String resolve(@NonNull Context context) {
                    Date dischargeDate = appointment.getDischargeDate();
                    if (dischargeDate == null) {
                        // A past admission without a discharge date yields null text instead of a
                        // label with an empty date.
                        return null;
                    }
                    String formattedDischargeDate = DateFormatUtils.formatDateInTimeZone(context, dischargeDate, DateFormatUtils.DateStyle.LONG, appointment.getEffectiveTimeZone());
                    return context.getString(R.string.wp_appointment_discharged_date_string, formattedDischargeDate);
                }
            }));
        } else {
            // Appointments that are not past admissions get no discharge label, so
            // getDischargeText returns null.
            setDischargeLabel((TextProvider)null);
        }

        // Setup additional appointment information
        Provider provider = appointment.getPrimaryProvider();
        // Provider and department labels are set only when present; otherwise they stay null and
        // their getters return null.
        if (provider != null) {
            setProviderLabel(new TextProvider.PlainTextProvider(provider.getName()));
        }

        Department department = appointment.getPrimaryDepartment();
        if (department != null) {
            setDepartmentLabel(new TextProvider.PlainTextProvider(department.getName()));
        }

        // Visit summary allowed / organization active
        setCanViewSummary(appointment.isOrganizationActive());

        Date date = appointment.getDateTime();
        if(date != null) {
            // A null appointment date leaves dateInfo null.
            setDateInfo(new DateStrings(date, appointment.getEffectiveTimeZone()));
        }

        // In progress flag
        setActionInProgress(AppointmentHelper.canShowVisitSummary(appointment));

        // Allowed when either condition holds; openVisitSummary re-reads these same two values
        // when called instead of using this stored flag.
        setVisitSummaryAllowed(appointment.isOrganizationActive() || SessionStore.hasFeature("VISITSUMMARY"));

        // Read once and applied to both buttons, so with this feature off neither button is shown,
        // whatever the per-appointment checks say.
        boolean is2019Feature = SessionStore.hasFeatures2019(AuthenticateResponse.PatientFeature.PANEL_APPOINTMENTS);

        setVisitSummaryShown(is2019Feature && isVisitSummaryAllowed());

        if (isVisitSummaryShown()) {
            int buttonTextId;
            // Both text variants share the same icon; only the label differs for appointments
            // where isDxrAppointment is true.
            if (appointment.isDxrAppointment()) {
                buttonTextId = R.string.wp_past_appointment_avs_button_text_non_epic;
            } else {
                buttonTextId = R.string.wp_past_appointment_avs_button_text;
            }
            setVisitSummaryButton(new IconData(new TextProvider.ResourceTextProvider(buttonTextId), R.drawable.wp_icon_visitsummary));
        }

        // Uses the same AppointmentHelper check that openNotes applies when it is called.
        setNotesSupported(AppointmentHelper.isVisitSummaryAvailable(appointment));

        setNotesShown(is2019Feature && isNotesSupported());

        if (isNotesShown()) {
            setNotesButton(new IconData(new TextProvider.ResourceTextProvider(R.string.wp_past_appointment_notes_button_text), R.drawable.wp_icon_notes));
        }
    }
    //endregion

    //region Actions
    public void openVisitSummary() {
        // Re-evaluated at call time, so the call does nothing when neither condition holds, even
        // if a visit summary button was built earlier.
        if (!appointment.isOrganizationActive() && !SessionStore.hasFeature("VISITSUMMARY")) {
            return;
        }
        //Action in progress
        if (appointment.isNotViewed()) {
            //If they have not viewed this visit, notify the listener
            if (listener != null) {
                listener.onActionStarted();
            }
        }
        // The not-viewed flag is cleared only after the onActionStarted check, so that check sees
        // the value from before this call.
        appointment.setNotViewed(false);
        // The in-progress value is reset before the listener is told to open the summary.
        setActionInProgress(false);
        if (listener != null) {
            listener.onVisitSummary(appointment);
        }
    }

    public void openNotes() {
        // Same gate used for notesSupported, evaluated again when called.
        if (!AppointmentHelper.isVisitSummaryAvailable(appointment)) {
            return;
        }

        //Action in progress
        if (appointment.isNotViewed()) {
            //If they have not viewed this visit, notify the listener
            if (listener != null) {
                listener.onActionStarted();
            }
        }
        // Same order as openVisitSummary: check not-viewed, clear it, reset in-progress, then call
        // the listener.
        appointment.setNotViewed(false);
        setActionInProgress(false);
        if (listener != null) {
            listener.onNotes(appointment);
        }
    }

    public void openSurvey() {
        // The survey depends only on the organization being active, and unlike the other two
        // actions it leaves the not-viewed flag and actionInProgress untouched.
        if (!appointment.isOrganizationActive()) {
            return;
        }
        if (listener != null) {
            listener.onSurvey(appointment);
        }
    }
    //endregion

    //region Property Getters & Setters
    public @Nullable String getHeaderText(final Context context){
        // Each text getter resolves its provider against the given Context on every call and
        // returns null when no provider was set.
        return headerLabel == null ? null : headerLabel.getString(context);
    }
    public void setHeaderLabel(@Nullable TextProvider headerLabel) {
        this.headerLabel = headerLabel;
    }

    public @Nullable String getDischargeText(final Context context){
        return dischargeLabel == null ? null : dischargeLabel.getString(context);
    }
    public void setDischargeLabel(@Nullable TextProvider dischargeLabel) {
        this.dischargeLabel = dischargeLabel;
    }

    public @Nullable String getProviderText(final Context context){
        return providerLabel == null ? null : providerLabel.getString(context);
    }
    public void setProviderLabel(@Nullable TextProvider providerLabel) {
        this.providerLabel = providerLabel;
    }

    public @Nullable String getDepartmentText(final Context context){
        return departmentLabel == null ? null : departmentLabel.getString(context);
    }
    public void setDepartmentLabel(@Nullable TextProvider departmentLabel) {
        this.departmentLabel = departmentLabel;
    }

    public @Nullable DateStrings getDateInfo(){ return dateInfo; }
    public void setDateInfo(@Nullable DateStrings dateInfo) {
        this.dateInfo = dateInfo;
    }

    public @NonNull PEChangeObservable<Boolean> getActionInProgress() {
        return actionInProgress;
    }
    public void setActionInProgress(boolean actionInProgress) {
        // Updates the shared final observable instead of replacing it, so any holder of the object
        // from getActionInProgress sees the new value.
        this.actionInProgress.setValue(actionInProgress);
    }

    public boolean canViewSummary() {
        return canViewSummary;
    }
    public void setCanViewSummary(boolean canViewSummary) {
        this.canViewSummary = canViewSummary;
    }

    public boolean isVisitSummaryAllowed() {
        return visitSummaryAllowed;
    }
    public void setVisitSummaryAllowed(boolean visitSummaryAllowed) {
        this.visitSummaryAllowed = visitSummaryAllowed;
    }

    public boolean isNotesSupported() {
        return notesSupported;
    }
    public void setNotesSupported(boolean notesSupported) {
        this.notesSupported = notesSupported;
    }

    /**
     * Changing a shown flag after construction neither creates nor removes the matching button
     * IconData; that has to be set separately.
     */
    public void setVisitSummaryShown(boolean visitSummaryShown) {
        this.visitSummaryShown = visitSummaryShown;
    }
    public boolean isVisitSummaryShown() {
        return visitSummaryShown;
    }
    public void setNotesShown(boolean notesShown) {
        this.notesShown = notesShown;
    }
    public boolean isNotesShown() {
        return notesShown;
    }
    public void setNotesButton(@Nullable IconData notesButton) {
        this.notesButton = notesButton;
    }
    public @Nullable IconData getNotesButton() {
        return notesButton;
    }
    public void setVisitSummaryButton(@Nullable IconData visitSummaryButton) {
        this.visitSummaryButton = visitSummaryButton;
    }
    public @Nullable IconData getVisitSummaryButton() {
        return visitSummaryButton;
    }
    //endregion
}
