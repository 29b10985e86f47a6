/*
 * Hosts the reminder-personalization screen by placing a data fragment and a notification-settings
 * display fragment in one container and relaying calls between them. Display-state queries and
 * saves go to the data fragment, while load failures and show or hide requests go to the display
 * fragment. Drilldowns are launched through the activity's IComponentHost with this fragment as
 * their target, so they report back through onHostResult. A ViewModel keeps a saved flag across
 * recreation, and onStop turns it into an OK or CANCEL result for this fragment's own target.
 * onAttach must find an IComponentHost, and onCreate must add the children before any relayed call
 * arrives.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.adapter.ToDoHostListener;
import com.brivitra.patientengagement.todo.models.ReminderData;
import com.brivitra.patientengagement.todo.models.TodoConstants;
import com.brivitra.patientengagement.todo.shared.TimePickerDialog;
import com.brivitra.patientengagement.todo.tasks.PatientTasksFragment;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Manage Reminder host fragment that contains the data and display fragments for the Manage Reminders (personalization) activity.
 */
public class ManageReminderHostFragment extends Fragment implements ManageReminderDataFragment.AccountSettingsCallbacks,
        NotificationSettingsFragment.NotificationSettingsHost, NotificationSettingsFragment.TimePickerRequester,
        ToDoHostListener, TimePickerDialog.TimePickerListener {

    /**
     * Tag under which the time picker dialog is shown in the fragment manager this fragment
     * belongs to.
     */
    private static String TIME_PICKER_TAG = "ToDo.reminders.ManageReminderHostFragment.TimePicker";
    /**
     * Set in onAttach; callers check both the reference and get() for null before launching a
     * drilldown, since the activity may have been collected.
     */
    private WeakReference<IComponentHost> hostReference;

    /**
     * Every display-state query and saveSettings is forwarded to this child, so it must be set in
     * onCreate before any of those calls.
     */
    private ManageReminderDataFragment manageDataFragment;
    /**
     * Receives refresh, load-error and show or hide requests relayed from the data side.
     */
    private NotificationSettingsFragment manageDisplayFragment;

    /**
     * Requester of the time picker that is currently open. Dialog results are relayed to it, and
     * it is cleared after onTimeSelectionChanged.
     */
    private TimePickerDialog.TimePickerListener timePickerListener;

    /**
     * Scoped to this fragment, so its saved flag outlives configuration changes and is still there
     * when onStop reads it.
     */
    private ManageReminderViewModel viewModel;

    @Nullable
    private PatientContext getPatientContext() {
        // Returns null when there are no arguments or the key is absent; the value is passed as it
        // is to each child and each drilldown.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Children found by tag, as after the child fragment manager restores them, are reused; new
     * ones are created only when absent.
     */
    private void addChildFragments() {
        FragmentManager fmManager = getChildFragmentManager();
        final FragmentTransaction ft = fmManager.beginTransaction();

        // If the fragment already exists, we don't need to reinstantiate it. Otherwise, get a new instance with the Bundle of parameters.
        manageDataFragment = (ManageReminderDataFragment) fmManager.findFragmentByTag("ToDo.reminders.ManageReminderDataFragment");
        if (manageDataFragment == null) {
            manageDataFragment = ManageReminderDataFragment.newInstance(getPatientContext());
        }
        // The isAdded check keeps a restored fragment from being added to the container a second
        // time.
        if (!manageDataFragment.isAdded()) {
            ft.add(R.id.wp_cpn_manage_reminders_fragment, manageDataFragment, "ToDo.reminders.ManageReminderDataFragment");
        }

        // Both children share one container id; the display fragment is added after the data
        // fragment in the same transaction.
        manageDisplayFragment = (NotificationSettingsFragment) fmManager.findFragmentByTag("ToDo.reminders.ManageReminderDisplayFragment");
        if (manageDisplayFragment == null) {
            manageDisplayFragment = NotificationSettingsFragment.newInstance(getPatientContext());
        }
        if (!manageDisplayFragment.isAdded()) {
            ft.add(R.id.wp_cpn_manage_reminders_fragment, manageDisplayFragment, "ToDo.reminders.ManageReminderDisplayFragment");
        }

        // An empty transaction is not committed; executePendingTransactions applies the adds at
        // once, so the children exist in the manager before onCreate returns.
        if (!ft.isEmpty()) {
            ft.commit();
            fmManager.executePendingTransactions();
        }
    }

    /**
     * Creates a new instance of ManageReminderHostFragment
     *
     * @param patientContext PatientContext
     * @return ManageReminderHostFragment
     */
    public static Fragment newInstance(PatientContext patientContext) {
        // The patient context goes into the arguments bundle, which the framework restores on
        // recreation, so getPatientContext still works afterwards.
        Fragment fragment = new ManageReminderHostFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the display fragment's view and all its descendants from accessibility services while
     * a drilldown covers it, and restores automatic handling on return; with no display fragment
     * or no view yet, both branches do nothing.
     */
    private void setDisplayAccessible(boolean isAccessible) {
        if (isAccessible) {
            if (manageDisplayFragment == null || manageDisplayFragment.getView() == null) {
                return;
            } else {
                manageDisplayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        } else {
            if (manageDisplayFragment == null || manageDisplayFragment.getView() == null) {
                return;
            } else {
                manageDisplayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * The display-state queries from here on are answered by the data fragment; each one needs
     * manageDataFragment, which onCreate sets.
     */
    @Override
    public boolean isEducationTaskVisible() {
        return manageDataFragment.isEducationTaskVisible();
    }

    @Override
    public boolean isEducationTaskEnabled() {
        return manageDataFragment.isEducationTaskEnabled();
    }

    @Override
    public boolean isEducationTaskChecked() {
        return manageDataFragment.isEducationTaskChecked();
    }

    @Override
    public void openScheduleSettings() {
        // Accessibility is turned off before the host check; onHostResult turns it back on when
        // the drilldown reports.
        setDisplayAccessible(false);
        Fragment scheduleFragment = ManageScheduleHostFragment.newInstance(getPatientContext());
        if (hostReference != null && hostReference.get() != null) {
            // Making this fragment the target lets the drilldown deliver its result to
            // onHostResult here.
            scheduleFragment.setTargetFragment(this, 0);
            hostReference.get().launchComponentFragment(scheduleFragment, NavigationType.DRILLDOWN);
        }
    }

    @Override
    public void openPctSettings() {
        setDisplayAccessible(false);
        // Same path as openScheduleSettings, launching the patient task list instead.
        Fragment scheduleFragment = PatientTasksFragment.newInstance(getPatientContext());
        if (hostReference != null && hostReference.get() != null) {
            scheduleFragment.setTargetFragment(this, 0);
            hostReference.get().launchComponentFragment(scheduleFragment, NavigationType.DRILLDOWN);
        }
    }

    @Override
    public void refreshDisplay() {
        manageDisplayFragment.refreshUi();
    }

    @Override
    public void openTimePicker(int hourOfDay, int minute, TimePickerDialog.TimePickerListener listener) {
        // The requester is stored and this fragment becomes the dialog's listener, so the dialog's
        // answers are relayed to whoever opened the picker.
        timePickerListener = listener;
        // Shown through getFragmentManager, the manager this fragment belongs to, not the child
        // manager that holds the two children.
        TimePickerDialog.newInstance(hourOfDay, minute, TimePickerDialog.Mode.All, null)
                .setPositiveButtonText(getString(R.string.wp_generic_ok))
                .setNegativeButtonText(getString(R.string.wp_todo_personalize_timepicker_cancel))
                .setListener(this)
                .show(getFragmentManager(), TIME_PICKER_TAG);
    }

    @Override
    public void onHostResult(TodoConstants.HostType sender, TodoConstants.DialogResult result, Intent resultData) {
        // A returning drilldown changed the title and accessibility, so both are restored first.
        getActivity().setTitle(getString(R.string.wp_todo_personalize_reminder_act_title));
        setDisplayAccessible(true);

        // Only an OK from the schedule host or a patient-created task marks the screen saved;
        // CANCEL or other senders leave the flag as it was, so an earlier save still counts.
        switch (sender) {
            case MANAGE_REMINDER_SCHEDULE_HOST:
            case PATIENT_CREATED_TASK:
                if (result == TodoConstants.DialogResult.OK) {
                    viewModel.setSaved(true);
                }
                break;
        }
    }

    @Override
    public void onTimeSelectionChanged(boolean result) {
        // The requester is cleared after this call, so a later dialog opened without a new
        // openTimePicker reaches no stale listener.
        if (timePickerListener != null) {
            timePickerListener.onTimeSelectionChanged(result);
            timePickerListener = null;
        }
    }

    @Override
    public void saveSettings(boolean isReminderOn, Date frequencyInterval, boolean isWhenDueSelected,
                             boolean isGeneralTaskChecked, boolean isEducationTaskChecked, boolean isMedicationTaskChecked, boolean isQuestionnaireTaskChecked) {
        // The flag is set before delegating, so leaving the screen after this call reports OK to
        // the target whatever the data fragment then does with the values.
        viewModel.setSaved(true);
        manageDataFragment.saveSettings(isReminderOn, frequencyInterval, isWhenDueSelected, isGeneralTaskChecked, isEducationTaskChecked, isMedicationTaskChecked, isQuestionnaireTaskChecked);
    }

    @Override
    public boolean onTimeSelected(TimePickerDialog tdpDialog, int hourOfDay, int minute) {
        // While a requester is set its answer is returned; with none, this returns true.
        if (timePickerListener != null) {
            return timePickerListener.onTimeSelected(tdpDialog, hourOfDay, minute);
        }
        return true;
    }

    @Override
    public void onSettingsLoadFailed() {
        manageDisplayFragment.showLoadError();
    }

    /**
     * Data-side events go to the display fragment: showDisplay calls its onHostUpdated and
     * hideDisplay calls its onHostReloaded.
     */
    @Override
    public void showDisplay() {
        manageDisplayFragment.onHostUpdated();
    }

    @Override
    public void hideDisplay() {
        manageDisplayFragment.onHostReloaded();
    }

    @Override
    public ReminderData getToDoStatus() {
        return manageDataFragment.getToDoStatus();
    }

    @Override
    public boolean isNotificationsVisible() {
        return manageDataFragment.isNotificationsVisible();
    }

    @Override
    public boolean isPersonalizationAllowed() {
        return manageDataFragment.isPersonalizationAllowed();
    }

    @Override
    public boolean isReminderOn() {
        return manageDataFragment.isReminderOn();
    }

    @Override
    public boolean isDataReady() {
        return manageDataFragment.isDataReady();
    }

    @Override
    public boolean isOnOffEnabled() {
        return manageDataFragment.isOnOffEnabled();
    }

    @Override
    public boolean isFrequencyVisible() {
        return manageDataFragment.isFrequencyVisible();
    }

    @Override
    public boolean isFrequencyEnabled() {
        return manageDataFragment.isFrequencyEnabled();
    }

    @Override
    public boolean isWhenDueSelected() {
        return manageDataFragment.isWhenDueSelected();
    }

    @Override
    public Date getReminderTime() {
        return manageDataFragment.getReminderTime();
    }

    @Override
    public boolean isGeneralTaskVisible() {
        return manageDataFragment.isGeneralTaskVisible();
    }

    @Override
    public boolean isGeneralTaskEnabled() {
        return manageDataFragment.isGeneralTaskEnabled();
    }

    @Override
    public boolean isGeneralTaskChecked() {
        return manageDataFragment.isGeneralTaskChecked();
    }

    @Override
    public boolean isMedicationTaskVisible() {
        return manageDataFragment.isMedicationTaskVisible();
    }

    @Override
    public boolean isMedicationTaskEnabled() {
        return manageDataFragment.isMedicationTaskEnabled();
    }

    @Override
    public boolean isMedicationTaskChecked() {
        return manageDataFragment.isMedicationTaskChecked();
    }

    @Override
    public boolean isQuestionnaireTaskVisible() {
        return manageDataFragment.isQuestionnaireTaskVisible();
    }

    @Override
    public boolean isQuestionnaireTaskEnabled() {
        return manageDataFragment.isQuestionnaireTaskEnabled();
    }

    @Override
    public boolean isQuestionnaireTaskChecked() {
        return manageDataFragment.isQuestionnaireTaskChecked();
    }

    @Override
    public boolean isFlowsheetTaskVisible() {
        return manageDataFragment.isFlowsheetTaskVisible();
    }

    @Override
    public boolean isFlowsheetTaskEnabled() {
        return manageDataFragment.isFlowsheetTaskEnabled();
    }

    @Override
    public boolean isFlowsheetTaskChecked() {
        return manageDataFragment.isFlowsheetTaskChecked();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set here and again in onResume, so it is restored when the screen comes
        // back from a drilldown or the background.
        getActivity().setTitle(com.brivitra.patientengagement.todo.R.string.wp_todo_personalize_reminder_act_title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any context that is not an IComponentHost fails at once with a RuntimeException, so this
        // fragment can only live in such an activity.
        if (context instanceof IComponentHost) {
            hostReference = new WeakReference<IComponentHost>((IComponentHost) context);
        } else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Children are added before the ViewModel is fetched; setHasOptionsMenu(true) is what
        // makes onPrepareOptionsMenu run.
        addChildFragments();
        setHasOptionsMenu(true);

        viewModel = ViewModelProviders.of(this).get(ManageReminderViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout that holds the container the children were added to.
        return inflater.inflate(R.layout.wp_cpn_manage_reminders_activity, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item, so this screen shows no options menu entries.
        menu.clear();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(com.brivitra.patientengagement.todo.R.string.wp_todo_personalize_reminder_act_title);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, including when the app goes to the background, so the target can be
        // told more than once; each time the result reflects the saved flag at that moment.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof ToDoHostListener) {
            if (viewModel.isSaved()) {
                ((ToDoHostListener) targetFragment).onHostResult(TodoConstants.HostType.MANAGE_REMINDER_HOST, TodoConstants.DialogResult.OK, null);
            } else {
                ((ToDoHostListener) targetFragment).onHostResult(TodoConstants.HostType.MANAGE_REMINDER_HOST, TodoConstants.DialogResult.CANCEL, null);
            }
        }
    }
}
