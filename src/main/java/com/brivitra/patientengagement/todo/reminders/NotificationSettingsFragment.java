/*
 * Shows a patient's to-do reminder settings: an on/off switch, a choice between reminders when
 * tasks are due and a once-daily reminder at a set time, per-task-type toggles, and links to
 * schedule and patient-created-task settings. All state is read from the parent fragment through
 * NotificationSettingsHost, and every user change is written back through saveSettings. The parent
 * is then expected to call onHostUpdated, onHostReloaded or showLoadError, each of which rebuilds
 * the screen via refreshUi. onAttach must resolve the parent before onViewCreated runs, because
 * onViewCreated reads the host's status. The interactive flag gates clicks: each save clears it,
 * and applyHostState sets it again from host.isDataReady().
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ReminderData;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.shared.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the click listener for every settings row and as the time picker listener, so the time
 * chosen in a dialog opened by the parent comes back to onTimeSelected here.
 */
public class NotificationSettingsFragment extends Fragment implements View.OnClickListener, TimePickerDialog.TimePickerListener {
    /**
     * Static builder for this fragment. Should not be created without patient context.
     * @param patientContext Context
     * @return new instance of this fragment.
     */
    public static NotificationSettingsFragment newInstance(PatientContext patientContext) {
        NotificationSettingsFragment f = new NotificationSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        f.setArguments(args);
        return f;
    }

    /**
     * Must be implemented by the parent fragment, which onAttach enforces. saveSettings always
     * takes the full set of values, so a change to one field passes the host's current values for
     * the rest. Its task flags are ordered general, medication, questionnaire, flowsheet,
     * education, which differs from the row order on screen.
     */
    interface NotificationSettingsHost {
        void saveSettings(boolean isWhenDueCheckedPrevious, Date timeCheckedPrevious,
                          boolean isGeneralTaskCheckedPrevious, boolean isMedicationTaskCheckedPrevious,
                          boolean isQuestionnaireTaskCheckedPrevious, boolean isFlowsheetTaskCheckedPrevious, boolean isEducationTaskCheckedPrevious);
        void openScheduleSettings();
        void openPctSettings();

        /**
         * These getters are read again on every refreshUi, applyHostState and
         * updateSectionVisibility call; this fragment keeps no copy of the host's values.
         */
        boolean isDataReady();
        boolean isPersonalizationAllowed();
        boolean isNotificationsVisible();
        boolean isFrequencyVisible();
        ReminderData getToDoStatus();

        // On/off toggle
        boolean isOnOffEnabled();
        boolean isReminderOn();

        // Frequency (when due vs. once daily)
        boolean isFrequencyEnabled();
        boolean isWhenDueSelected();
        Date getReminderTime();

        // Task types
        boolean isGeneralTaskVisible();
        boolean isGeneralTaskEnabled();
        boolean isGeneralTaskChecked();

        boolean isMedicationTaskVisible();
        boolean isMedicationTaskEnabled();
        boolean isMedicationTaskChecked();

        boolean isQuestionnaireTaskVisible();
        boolean isQuestionnaireTaskEnabled();
        boolean isQuestionnaireTaskChecked();

        boolean isFlowsheetTaskVisible();
        boolean isFlowsheetTaskEnabled();
        boolean isFlowsheetTaskChecked();

        boolean isEducationTaskVisible();
        boolean isEducationTaskEnabled();
        boolean isEducationTaskChecked();
    }

    /**
     * The parent opens the time dialog and is handed this fragment as the listener, so the picked
     * hour and minute arrive in onTimeSelected.
     */
    interface TimePickerRequester {
        void openTimePicker(int startHour, int startMinute, TimePickerDialog.TimePickerListener timePickerListener);
    }

    /**
     * Kept only so onViewCreated can apply the organization background colour to the whole layout.
     */
    private ViewGroup rootView;

    /**
     * host and timePickerRequester both point at the same parent fragment object and are set in
     * onAttach; onClick returns early while host is still null.
     */
    private NotificationSettingsHost host;
    private TimePickerRequester timePickerRequester;

    // Are the rows currently interactive?
    // Set to false when a row is selected, and false while data is loading
    // Should be checked before handling any actions in onClick(), etc.
    private boolean interactive;

    // On/off section
    private View onOffSection;
    private TextView onOffFooter;
    private View onOffRow;
    private ImageView onOffIcon;
    private ProgressBar onOffLoadingIcon;
    private CompoundButton onOffToggle;
    private TextView onOffLabel;

    // Frequency section.
    private View frequencySection;
    private TextView frequencyHeader;
    private TextView frequencyFooter;

    // When due and daily digest rows
    private View whenDueRow;
    private ImageView whenDueCheckmark;
    private ProgressBar whenDueLoadingIcon;
    private TextView whenDueLabel;
    private View dailyDigestRow;
    private ImageView dailyDigestCheckmark;
    private ProgressBar dailyDigestLoadingIcon;
    private TextView dailyDigestLabel;

    // Daily digest time row
    private View timeRow;
    private TextView dailyTimeLabel;
    private TextView dailyTimeDetailLabel; // detail text showing time
    private ProgressBar timeLoadingIcon;

    // Task type section
    private View taskTypeSection;
    private TextView taskTypeHeader;
    private TextView taskTypeFooter;

    private View generalTaskRow;
    private TextView generalTaskLabel;
    private ProgressBar generalTaskLoadingIcon;
    private CompoundButton generalTaskToggle;

    private View educationTaskRow;
    private TextView educationTaskLabel;
    private ProgressBar educationTaskLoadingIcon;
    private CompoundButton educationTaskToggle;

    private View medicationTaskRow;
    private TextView medicationTaskLabel;
    private ProgressBar medicationTaskLoadingIcon;
    private CompoundButton medicationTaskToggle;

    private View questionnaireTaskRow;
    private TextView questionnaireTaskLabel;
    private ProgressBar questionnaireTaskLoadingIcon;
    private CompoundButton questionnaireTaskToggle;

    private View flowsheetTaskRow;
    private TextView flowsheetTaskLabel;
    private ProgressBar flowsheetTaskLoadingIcon;
    private CompoundButton flowsheetTaskToggle;

    // Schedule section
    private TextView scheduleFooter;
    private View scheduleLinkRow;
    private TextView scheduleLinkLabel;

    // Patient-created tasks section
    private View pctSection;
    private View pctLinkRow;
    private TextView pctLinkLabel;
    private TextView pctFooter;

    /**
     * Make every ProgressBar in a hierarchy invisible, but everything else visible.
     */
    private void setVisibilityRecursive(View view) {
        // ProgressBars get INVISIBLE rather than GONE, so a spinner keeps its space and can be
        // shown in place of an icon. Because the walk reaches every descendant, rows hidden with
        // GONE by an earlier refresh become visible again. refreshUi relies on this to start from
        // a clean state.
        if (view instanceof ProgressBar) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setVisibilityRecursive(group.getChildAt(i));
            }
        }
    }

    private void setEnabledRecursive(View view, boolean isEnabled) {
        // ProgressBars are skipped, and every other view in the subtree, including the row itself
        // and its toggle or label, gets the same enabled state. onClick checks isEnabled on the
        // clicked row.
        if (!(view instanceof ProgressBar)) {
            view.setEnabled(isEnabled);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), isEnabled);
            }
        }
    }

    @Nullable
    private PatientContext getPatientContext() {
        // Returns null when the fragment has no arguments or was built without the patient-context
        // key, that is, when it was not created through newInstance.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        } else {
            return null;
        }
    }

    private void disableAllRows() {
        // Clearing interactive as well as disabling the views means any click already in flight is
        // ignored by onClick.
        interactive = false;
        setEnabledRecursive(onOffRow, false);
        setEnabledRecursive(whenDueRow, false);
        setEnabledRecursive(dailyDigestRow, false);
        setEnabledRecursive(timeRow, false);
        setEnabledRecursive(generalTaskRow, false);
        setEnabledRecursive(educationTaskRow, false);
        setEnabledRecursive(medicationTaskRow, false);
        setEnabledRecursive(questionnaireTaskRow, false);
        setEnabledRecursive(flowsheetTaskRow, false);
    }

    private void applyHostState() {
        // After a save, clicks stay blocked until the host reports its data ready and triggers a
        // refresh that reaches this method.
        interactive = host.isDataReady();

        setEnabledRecursive(onOffRow, host.isOnOffEnabled());
        setEnabledRecursive(whenDueRow, host.isFrequencyEnabled());
        setEnabledRecursive(dailyDigestRow, host.isFrequencyEnabled());
        // The time row is always enabled
        setEnabledRecursive(timeRow, true);
        setEnabledRecursive(generalTaskRow, host.isGeneralTaskEnabled());
        setEnabledRecursive(educationTaskRow, host.isEducationTaskEnabled());
        setEnabledRecursive(medicationTaskRow, host.isMedicationTaskEnabled());
        setEnabledRecursive(questionnaireTaskRow, host.isQuestionnaireTaskEnabled());
        setEnabledRecursive(flowsheetTaskRow, host.isFlowsheetTaskEnabled());
    }

    private void showAllSections() {
        // Only these three sections are reset. The schedule section and the patient-created-task
        // section are untouched, so a patient-created-task section set to GONE in
        // bindPatientCreatedTasks stays hidden.
        setVisibilityRecursive(onOffSection);
        setVisibilityRecursive(frequencySection);
        setVisibilityRecursive(taskTypeSection);
    }

    /**
     * Hides the sections and rows that the host reports as not visible.
     */
    private void updateSectionVisibility() {
        // The branches are exclusive, so only the first failing check applies. If notifications
        // are visible but frequency is not, only the digest and time rows are hidden, and the
        // per-task visibility getters are never consulted. If both are visible but personalization
        // is not allowed, the when-due row and the whole task type section are hidden.
        if (!host.isNotificationsVisible()) {
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        } else if (!host.isFrequencyVisible()) {
            dailyDigestRow.setVisibility(View.GONE);
            timeRow.setVisibility(View.GONE);
        } else if (host.isPersonalizationAllowed()) {
            if (!host.isGeneralTaskVisible()) {
                generalTaskRow.setVisibility(View.GONE);
            }
            if (!host.isEducationTaskVisible()) {
                educationTaskRow.setVisibility(View.GONE);
            }
            if (!host.isMedicationTaskVisible()) {
                medicationTaskRow.setVisibility(View.GONE);
            }
            if (!host.isQuestionnaireTaskVisible()) {
                questionnaireTaskRow.setVisibility(View.GONE);
            }
            if (!host.isFlowsheetTaskVisible()) {
                flowsheetTaskRow.setVisibility(View.GONE);
            }
        } else {
            whenDueRow.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        }

        // Hide the task type section when there are no task type notifications
        if (!TodoDisplayHelper.hasTaskTypeNotifications(getPatientContext())) {
            // This runs after the branches above, so it hides the task type section even when the
            // host reported every task row as visible.
            taskTypeSection.setVisibility(View.GONE);
        }
    }

    private void bindOnOffSection() {
        // Theme colours are applied only when the provider has a context, an organization and a
        // theme; otherwise the layout's own colours remain. Each bind method repeats this same
        // guard.
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null
                && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization org = ContextProvider.get().getContext().getOrganization();
            onOffFooter.setBackgroundColor(org.getTheme().getBackgroundColor());
        }

        // For a proxy, the label is built with String.format from the patient's nickname;
        // otherwise a fixed string is used.
        if (getPatientContext() != null && getPatientContext().isPatientProxy()) {
            onOffLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_onoff_send_patient_reminders),
                    getPatientContext().getPatient().getNickname()));
        } else {
            onOffLabel.setText(R.string.wp_todo_personalize_onoff_send_me_reminders);
        }
    }

    private void bindFrequencySection() {
        // The title is upper-cased in Java, so the string resource holds normal case.
        frequencyHeader.setText(getContext().getString(R.string.wp_todo_personalize_frequency_section_title).toUpperCase());

        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null
                && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization org = ContextProvider.get().getContext().getOrganization();
            frequencyHeader.setBackgroundColor(org.getTheme().getBackgroundColor());
            frequencyHeader.setTextColor(org.getTheme().getSecondaryHeaderTextColor());
            frequencyFooter.setBackgroundColor(org.getTheme().getBackgroundColor());
            whenDueCheckmark.setColorFilter(org.getTheme().getTintColor());
            dailyDigestCheckmark.setColorFilter(org.getTheme().getTintColor());
            // The time detail text takes the tint colour so it matches the checkmarks.
            dailyTimeDetailLabel.setTextColor(org.getTheme().getTintColor());
        }

        dailyDigestLabel.setText(R.string.wp_todo_personalize_frequency_once_daily);
        dailyTimeLabel.setText(R.string.wp_todo_personalize_frequency_remind_me_at);

        // Proxy users see the when-due label and footer with the patient's nickname inserted;
        // others see first-person wording.
        if (!getPatientContext().isPatientProxy()) {
            whenDueLabel.setText(R.string.wp_todo_personalize_frequency_when_my_tasks_due);
            frequencyFooter.setText(R.string.wp_todo_personalize_notification_settings_helptext);
        } else {
            whenDueLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_frequency_when_patient_tasks_due),
                    getPatientContext().getPatient().getNickname()));
            frequencyFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext_patient),
                    getPatientContext().getPatient().getNickname()));
        }
    }

    private void bindTaskTypeSection() {
        // Upper-cased here in the same way as the frequency header.
        taskTypeHeader.setText(getContext().getString(R.string.wp_todo_personalize_task_type_section_title).toUpperCase());

        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null
                && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization org = ContextProvider.get().getContext().getOrganization();
            taskTypeHeader.setBackgroundColor(org.getTheme().getBackgroundColor());
            taskTypeHeader.setTextColor(org.getTheme().getSecondaryHeaderTextColor());
            taskTypeFooter.setBackgroundColor(org.getTheme().getBackgroundColor());
        }

        generalTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_general));
        educationTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_education));
        medicationTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_medications));
        questionnaireTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_questionnaires));
        flowsheetTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_flowsheet));

        // Reuses the same help text resources as the frequency footer, proxy variant included.
        if (!getPatientContext().isPatientProxy()) {
            taskTypeFooter.setText(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext));
        } else {
            taskTypeFooter.setText(String.format(
                    getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext_patient),
                    getPatientContext().getPatient().getNickname()));
        }
    }

    private void bindScheduleSection() {
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null
                && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization org = ContextProvider.get().getContext().getOrganization();
            scheduleFooter.setBackgroundColor(org.getTheme().getBackgroundColor());
        }

        // Both the link label and the footer switch to nickname-formatted strings for a proxy.
        if (getPatientContext() != null && getPatientContext().isPatientProxy()) {
            scheduleLinkLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_schedule_manage_patient_schedule),
                    getPatientContext().getPatient().getNickname()));
            scheduleFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_schedule_helptext_patient),
                    getPatientContext().getPatient().getNickname()));
        } else {
            scheduleLinkLabel.setText(R.string.wp_todo_personalize_schedule_manage_my_schedule);
            scheduleFooter.setText(R.string.wp_todo_personalize_schedule_helptext);
        }
    }

    private void bindPatientCreatedTasks() {
        // Returns before setting any text, so the section's labels stay as inflated.
        // showAllSections never turns this section back on, so it stays hidden for the life of the
        // view.
        if (!isPatientCreatedTaskAvailable()) {
            pctSection.setVisibility(View.GONE);
            return;
        }

        pctLinkLabel.setText(getContext().getString(R.string.wp_manage_todo_reminders_label_patientcreatedtasks));
        pctFooter.setText(getContext().getString(R.string.wp_manage_todo_reminders_section_footer_patientcreatedtasks));
    }

    private boolean isPatientCreatedTaskAvailable() {
        // patient created tasks are NOT supported for patient proxies
        if (getPatientContext() != null && TodoDisplayHelper.canActOnAssignedTasks(getPatientContext())
                && !getPatientContext().isPatientProxy() && getPatientContext().getOrganization() != null) {
            return getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_CREATED_TASK);
        } else {
            return false;
        }
    }

    /**
     * Updates all sections from the host's current state.
     */
    public void refreshUi() {
        // onOffSection is first assigned in onViewCreated, so host callbacks that arrive before
        // the view exists do nothing here.
        if (onOffSection == null) {
            // The view hasn't been created yet
            return;
        }

        // Everything is made visible first, with spinners invisible, so that the hides below and
        // in updateSectionVisibility always start from the same base state and clear any loading
        // spinner left by a click.
        showAllSections();

        onOffToggle.setChecked(host.isReminderOn());
        // With reminders on, the on/off footer is hidden, and the host's frequency choice decides
        // which rows are shown.
        if (host.isReminderOn()) {
            onOffFooter.setVisibility(View.GONE);

            // In this branch the when-due checkmark is hidden, the time row shows the host's
            // reminder time, the frequency header hint takes the daily digest label text, and the
            // task type section is hidden. The other branch hides the digest checkmark and the
            // time row and loads the five task toggles.
            if (host.isWhenDueSelected()) {
                whenDueCheckmark.setVisibility(View.INVISIBLE);

                // The host's Date is formatted with the locale-specific time format obtained from
                // the activity.
                dailyTimeDetailLabel.setText(TodoDisplayHelper.getTimeFormatForLocale(getActivity()).format(host.getReminderTime()));

                frequencyHeader.setHint(dailyDigestLabel.getText());
                taskTypeSection.setVisibility(View.GONE);
            } else {
                dailyDigestCheckmark.setVisibility(View.INVISIBLE);
                timeRow.setVisibility(View.GONE);
                frequencyHeader.setHint(whenDueLabel.getText());

                // Task type toggles
                generalTaskToggle.setChecked(host.isGeneralTaskChecked());
                educationTaskToggle.setChecked(host.isEducationTaskChecked());
                medicationTaskToggle.setChecked(host.isMedicationTaskChecked());
                questionnaireTaskToggle.setChecked(host.isQuestionnaireTaskChecked());
                flowsheetTaskToggle.setChecked(host.isFlowsheetTaskChecked());

                // Hide the frequency footer when task type notifications are available
                if (TodoDisplayHelper.hasTaskTypeNotifications(getPatientContext())) {
                    frequencyFooter.setVisibility(View.GONE);
                }
            }
        } else {
            // With reminders off, both setting sections are hidden and the on/off footer shows the
            // off help text, with the nickname inserted for a proxy.
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);

            if (getPatientContext() != null && getPatientContext().isPatientProxy()) {
                onOffFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_onoff_reminder_off_helptext_patient),
                        getPatientContext().getPatient().getNickname()));
            } else {
                onOffFooter.setText(R.string.wp_todo_personalize_onoff_reminder_off_helptext);
            }
        }

        // Rows take the host's per-row enabled state only if direct personalization is permitted
        // for this patient context and the host's data is ready. Otherwise every row is disabled
        // and the on/off footer text is replaced. When reminders are on, that footer was set to
        // GONE above, so the new text is not shown.
        if (TodoDisplayHelper.canPersonalizeAssignedTaskTimeDirect(getPatientContext()) && host.isDataReady()) {
            applyHostState();
        } else {
            disableAllRows();
            onOffFooter.setText(R.string.wp_todo_personalize_onoff_no_security);
        }

        // Runs last so the host's visibility rules are applied on top of the choices above. It
        // only ever sets GONE, so it never shows anything hidden earlier in this method.
        updateSectionVisibility();
    }

    /**
     * The fragment does not react to the time dialog opening or closing.
     */
    @Override
    public void onTimeSelectionChanged(boolean isOpened) {
        // no-op
    }

    @Override
    public boolean onTimeSelected(TimePickerDialog dialog, int h, int m) {
        boolean dismiss = false;
        if (h >= 0 && m >= 0) {
            interactive = false;
            dailyTimeDetailLabel.setVisibility(View.INVISIBLE);
            timeLoadingIcon.setVisibility(View.VISIBLE);
            Calendar prefTime = Calendar.getInstance();
            prefTime.set(Calendar.HOUR_OF_DAY, h);
            prefTime.set(Calendar.MINUTE, m);
            prefTime.set(Calendar.SECOND, 0);
            host.saveSettings(host.isWhenDueSelected(), prefTime.getTime(), host.isGeneralTaskChecked(),
                    host.isMedicationTaskChecked(), host.isQuestionnaireTaskChecked(), host.isFlowsheetTaskChecked(), host.isEducationTaskChecked());
            dismiss = true;
        }
        return dismiss;
    }

    /**
     * Does nothing before the view exists. refreshUi runs first, and only then are both checkmarks
     * hidden, the error text set and the rows disabled. The order matters because refreshUi can
     * re-enable rows through applyHostState.
     */
    public void showLoadError() {
        if (onOffSection == null) {
            return;
        }
        refreshUi();
        dailyDigestCheckmark.setVisibility(View.INVISIBLE);
        whenDueCheckmark.setVisibility(View.INVISIBLE);
        onOffFooter.setText(R.string.wp_todo_personalize_onoff_unable_to_load_settings);
        disableAllRows();
    }

    /**
     * Called when the host has updated its data.
     */
    public void onHostUpdated() {
        // Host updates and reloads both lead to a full rebuild of the screen.
        refreshUi();
    }

    /**
     * Called when the host has reloaded its data.
     */
    public void onHostReloaded() {
        refreshUi();
    }

    @Override
    public void onAttach(Context context) {
        // Only a parent fragment is accepted as host. If it does not implement both interfaces,
        // attaching throws IllegalArgumentException.
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (!(parent instanceof NotificationSettingsHost)) {
            throw new IllegalArgumentException(parent.toString() + " must implement " + NotificationSettingsHost.class.getName());
        }
        host = (NotificationSettingsHost) parent;

        if (!(parent instanceof TimePickerRequester)) {
            throw new IllegalArgumentException(parent.toString() + " must implement " + TimePickerRequester.class.getName());
        }
        timePickerRequester = (TimePickerRequester) parent;
    }

    @Override
    public void onClick(View v) {
        // Before onAttach has run, there is no host to save through, so clicks are dropped.
        if (host == null) {
            return;
        }

        // Each settings row acts only when the row is enabled and interactive is set, and it
        // clears interactive before saving, so only one save is in flight. The schedule and
        // patient-created-task links check neither condition.
        if (v.getId() == R.id.wp_notification_settings_onoff_row && v.isEnabled() && interactive) {
            interactive = false;
            // The toggle is flipped on screen before the save. The save passes false as the first
            // flag and the new on/off value for all five task flags. For example, switching from
            // on to off sends saveSettings(false, time, false, false, false, false, false).
            boolean newValue = !onOffToggle.isChecked(); // Toggle the value
            onOffToggle.setChecked(newValue);
            onOffIcon.setVisibility(View.INVISIBLE); // Hide the icon, show loading indicator
            onOffLoadingIcon.setVisibility(View.VISIBLE);
            host.saveSettings(false, host.getReminderTime(), newValue, newValue, newValue, newValue, newValue);
        } else if (v.getId() == R.id.wp_notification_settings_when_due_row && v.isEnabled() && interactive) {
            interactive = false;
            whenDueCheckmark.setVisibility(View.INVISIBLE);
            whenDueLoadingIcon.setVisibility(View.VISIBLE);
            // This row sends false as the first flag and true for every task type.
            host.saveSettings(false, host.getReminderTime(), true, true, true, true, true);
        } else if (v.getId() == R.id.wp_notification_settings_daily_digest_row && v.isEnabled() && interactive) {
            interactive = false;
            dailyDigestCheckmark.setVisibility(View.INVISIBLE);
            dailyDigestLoadingIcon.setVisibility(View.VISIBLE);
            // This row sends true as the first flag and false for every task type.
            host.saveSettings(true, host.getReminderTime(), false, false, false, false, false);
        } else if (v.getId() == R.id.wp_notification_settings_time_row && v.isEnabled() && interactive) {
            // Opening the picker leaves interactive unchanged, because nothing is saved until
            // onTimeSelected. The host's reminder Date is split into hour and minute in the
            // default time zone, so 18:45 opens the picker at 18 and 45.
            Calendar prefTimeCalendar = Calendar.getInstance();
            prefTimeCalendar.setTime(host.getReminderTime());
            int startHour = prefTimeCalendar.get(Calendar.HOUR_OF_DAY);
            int startMinute = prefTimeCalendar.get(Calendar.MINUTE);
            timePickerRequester.openTimePicker(startHour, startMinute, this);
        } else if (v.getId() == R.id.wp_notification_settings_general_task_row && v.isEnabled() && interactive) {
            interactive = false;
            // The toggle flips first, a spinner is shown, and the new value is sent in the general
            // slot, with the other flags read back from the host. The education, medication,
            // questionnaire and flowsheet branches below follow the same pattern.
            boolean newValue = !generalTaskToggle.isChecked();
            generalTaskToggle.setChecked(newValue);

            generalTaskLoadingIcon.setVisibility(View.VISIBLE);
            host.saveSettings(host.isWhenDueSelected(), host.getReminderTime(), newValue,
                    host.isMedicationTaskChecked(), host.isQuestionnaireTaskChecked(), host.isFlowsheetTaskChecked(), host.isEducationTaskChecked());
        } else if (v.getId() == R.id.wp_notification_settings_education_task_row && v.isEnabled() && interactive) {
            interactive = false;
            boolean newValue = !educationTaskToggle.isChecked();
            educationTaskToggle.setChecked(newValue);

            educationTaskLoadingIcon.setVisibility(View.VISIBLE);
            // Education is the last argument of saveSettings, not the position of its row on
            // screen.
            host.saveSettings(host.isWhenDueSelected(), host.getReminderTime(), host.isGeneralTaskChecked(),
                    host.isMedicationTaskChecked(), host.isQuestionnaireTaskChecked(), host.isFlowsheetTaskChecked(), newValue);
        } else if (v.getId() == R.id.wp_notification_settings_medication_task_row && v.isEnabled() && interactive) {
            interactive = false;
            boolean newValue = !medicationTaskToggle.isChecked();
            medicationTaskToggle.setChecked(newValue);

            medicationTaskLoadingIcon.setVisibility(View.VISIBLE);
            host.saveSettings(host.isWhenDueSelected(), host.getReminderTime(), host.isGeneralTaskChecked(), newValue,
                    host.isQuestionnaireTaskChecked(), host.isFlowsheetTaskChecked(), host.isEducationTaskChecked());
        } else if (v.getId() == R.id.wp_notification_settings_questionnaire_task_row && v.isEnabled() && interactive) {
            interactive = false;
            boolean newValue = !questionnaireTaskToggle.isChecked();
            questionnaireTaskToggle.setChecked(newValue);

            questionnaireTaskLoadingIcon.setVisibility(View.VISIBLE);
            host.saveSettings(host.isWhenDueSelected(), host.getReminderTime(), host.isGeneralTaskChecked(),
                    host.isMedicationTaskChecked(), newValue, host.isFlowsheetTaskChecked(), host.isEducationTaskChecked());
        } else if (v.getId() == R.id.wp_notification_settings_flowsheet_task_row && v.isEnabled() && interactive) {
            interactive = false;
            boolean newValue = !flowsheetTaskToggle.isChecked();
            flowsheetTaskToggle.setChecked(newValue);

            flowsheetTaskLoadingIcon.setVisibility(View.VISIBLE);
            host.saveSettings(host.isWhenDueSelected(), host.getReminderTime(), host.isGeneralTaskChecked(),
                    host.isMedicationTaskChecked(), host.isQuestionnaireTaskChecked(), newValue, host.isEducationTaskChecked());
        } else if (v.getId() == R.id.wp_notification_settings_schedule_link_row) {
            // Navigation is left to the host; no settings are saved here.
            host.openScheduleSettings();
        } else if (v.getId() == R.id.wp_notification_settings_pct_link_row) {
            host.openPctSettings();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // view. The cast requires the layout's root to be a ViewGroup.
        rootView = (ViewGroup) inflater.inflate(R.layout.wp_cpn_reminders_notification_settings_fragment, container, false);
        // Marks the root view as important for accessibility services.
        rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return rootView;
    }

    @Override
    public void onDetach() {
        // Only the superclass behaviour runs; the host and requester fields keep their references.
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view fields stay null until this point, and refreshUi and showLoadError test
        // onOffSection to detect that.
        onOffSection = view.findViewById(R.id.wp_notification_settings_onoff_section);
        onOffFooter = view.findViewById(R.id.wp_notification_settings_onoff_footer);
        onOffRow = view.findViewById(R.id.wp_notification_settings_onoff_row);
        onOffIcon = view.findViewById(R.id.wp_notification_settings_onoff_icon);
        onOffLoadingIcon = view.findViewById(R.id.wp_notification_settings_onoff_loading_icon);
        onOffLabel = view.findViewById(R.id.wp_notification_settings_onoff_label);
        onOffToggle = view.findViewById(R.id.wp_notification_settings_onoff_toggle);

        frequencySection = view.findViewById(R.id.wp_notification_settings_frequency_section);
        frequencyHeader = view.findViewById(R.id.wp_notification_settings_frequency_header);
        frequencyFooter = view.findViewById(R.id.wp_notification_settings_frequency_footer);
        whenDueRow = view.findViewById(R.id.wp_notification_settings_when_due_row);
        whenDueCheckmark = view.findViewById(R.id.wp_notification_settings_when_due_checkmark);
        whenDueLoadingIcon = view.findViewById(R.id.wp_notification_settings_when_due_loading_icon);
        whenDueLabel = view.findViewById(R.id.wp_notification_settings_when_due_label);
        dailyDigestRow = view.findViewById(R.id.wp_notification_settings_daily_digest_row);
        dailyDigestCheckmark = view.findViewById(R.id.wp_notification_settings_daily_digest_checkmark);
        dailyDigestLoadingIcon = view.findViewById(R.id.wp_notification_settings_daily_digest_loading_icon);
        dailyDigestLabel = view.findViewById(R.id.wp_notification_settings_daily_digest_label);
        timeRow = view.findViewById(R.id.wp_notification_settings_time_row);
        dailyTimeLabel = view.findViewById(R.id.wp_notification_settings_daily_time_label);
        dailyTimeDetailLabel = view.findViewById(R.id.wp_notification_settings_daily_time_detail_label);
        timeLoadingIcon = view.findViewById(R.id.wp_notification_settings_time_loading_icon);

        taskTypeSection = view.findViewById(R.id.wp_notification_settings_task_type_section);
        taskTypeHeader = view.findViewById(R.id.wp_notification_settings_task_type_header);
        taskTypeFooter = view.findViewById(R.id.wp_notification_settings_task_type_footer);
        generalTaskRow = view.findViewById(R.id.wp_notification_settings_general_task_row);
        generalTaskLoadingIcon = view.findViewById(R.id.wp_notification_settings_general_task_loading_icon);
        generalTaskLabel = view.findViewById(R.id.wp_notification_settings_general_task_label);
        generalTaskToggle = view.findViewById(R.id.wp_notification_settings_general_task_toggle);

        educationTaskRow = view.findViewById(R.id.wp_notification_settings_education_task_row);
        educationTaskLoadingIcon = view.findViewById(R.id.wp_notification_settings_education_task_loading_icon);
        educationTaskLabel = view.findViewById(R.id.wp_notification_settings_education_task_label);
        educationTaskToggle = view.findViewById(R.id.wp_notification_settings_education_task_toggle);

        medicationTaskRow = view.findViewById(R.id.wp_notification_settings_medication_task_row);
        medicationTaskLoadingIcon = view.findViewById(R.id.wp_notification_settings_medication_task_loading_icon);
        medicationTaskLabel = view.findViewById(R.id.wp_notification_settings_medication_task_label);
        medicationTaskToggle = view.findViewById(R.id.wp_notification_settings_medication_task_toggle);

        questionnaireTaskRow = view.findViewById(R.id.wp_notification_settings_questionnaire_task_row);
        questionnaireTaskLoadingIcon = view.findViewById(R.id.wp_notification_settings_questionnaire_task_loading_icon);
        questionnaireTaskLabel = view.findViewById(R.id.wp_notification_settings_questionnaire_task_label);
        questionnaireTaskToggle = view.findViewById(R.id.wp_notification_settings_questionnaire_task_toggle);

        flowsheetTaskRow = view.findViewById(R.id.wp_notification_settings_flowsheet_task_row);
        flowsheetTaskLoadingIcon = view.findViewById(R.id.wp_notification_settings_flowsheet_task_loading_icon);
        flowsheetTaskLabel = view.findViewById(R.id.wp_notification_settings_flowsheet_task_label);
        flowsheetTaskToggle = view.findViewById(R.id.wp_notification_settings_flowsheet_task_toggle);

        scheduleFooter = view.findViewById(R.id.wp_notification_settings_schedule_footer);
        scheduleLinkRow = view.findViewById(R.id.wp_notification_settings_schedule_link_row);
        scheduleLinkLabel = view.findViewById(R.id.wp_notification_settings_schedule_link_label);

        pctSection = view.findViewById(R.id.wp_notification_settings_pct_section);
        pctLinkRow = view.findViewById(R.id.wp_notification_settings_pct_link_row);
        pctLinkLabel = view.findViewById(R.id.wp_notification_settings_pct_link_label);
        pctFooter = view.findViewById(R.id.wp_notification_settings_pct_footer);

        // Set the row click listeners
        onOffRow.setOnClickListener(this);
        whenDueRow.setOnClickListener(this);
        dailyDigestRow.setOnClickListener(this);
        timeRow.setOnClickListener(this);
        generalTaskRow.setOnClickListener(this);
        educationTaskRow.setOnClickListener(this);
        medicationTaskRow.setOnClickListener(this);
        questionnaireTaskRow.setOnClickListener(this);
        flowsheetTaskRow.setOnClickListener(this);
        scheduleLinkRow.setOnClickListener(this);
        pctLinkRow.setOnClickListener(this);

        // Apply org colors
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null
                && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.get().getContext().getOrganization();
            rootView.setBackgroundColor(organization.getTheme().getBackgroundColor());
        }

        // The bind methods set fixed labels and theme colours once per view; refreshUi does not
        // call them again.
        bindOnOffSection();
        bindFrequencySection();
        bindTaskTypeSection();
        bindScheduleSection();
        bindPatientCreatedTasks();

        // If the host's reminder data is COMPLETED, the screen is built at once from host state.
        // Otherwise the screen shows a loading state: the on/off spinner replaces its icon and
        // both setting sections stay hidden. The next onHostUpdated or onHostReloaded call runs
        // refreshUi, which clears that spinner through showAllSections.
        if (host.getToDoStatus() == ReminderData.COMPLETED) {
            refreshUi();
        } else {
            // Sections stay hidden and rows disabled until data is available
            disableAllRows();
            onOffIcon.setVisibility(View.INVISIBLE);
            onOffLoadingIcon.setVisibility(View.VISIBLE);
            onOffToggle.setChecked(false);
            onOffFooter.setVisibility(View.GONE);
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        }
    }
}
