/*
 * Coordinates the reminder schedule screen. On create it indexes the cached to-do items by bucket
 * number, then puts a data child fragment and a display child fragment into one container. The
 * data fragment loads and saves slots, settings and the time zone, and reports each outcome
 * through the callback methods here, which pass it on to the display fragment. The display
 * fragment reads slots, settings and active entries back through the data-source methods, which
 * delegate to the data fragment or to the local index. Any requested save sets a flag that
 * survives recreation and is reported to the target fragment when this fragment stops.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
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

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.adapter.ToDoHostListener;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.TodoConstants.DialogResult;
import com.brivitra.patientengagement.todo.models.TodoConstants.HostType;
import com.brivitra.patientengagement.todo.models.MedicationBucket;
import com.brivitra.patientengagement.todo.models.MedicationGroup;
import com.brivitra.patientengagement.todo.models.ScopedCache;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeSlot;
import com.brivitra.patientengagement.todo.models.TimeZoneOption;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.reminders.NotificationGroupsDataFragment.NotificationGroupsDataCallback;
import com.brivitra.patientengagement.todo.reminders.NotificationGroupsDataFragment.NotificationGroupsDataSource;
import com.brivitra.patientengagement.todo.reminders.NotificationGroupsDisplayFragment.NotificationGroupsHostListener;
import com.brivitra.patientengagement.todo.shared.TimePickerDialog;
import com.brivitra.patientengagement.todo.shared.TimePickerDialog.TimePickerListener;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Component fragment that hosts the reminder schedule data and display fragments.
 */
public class ManageScheduleHostFragment extends Fragment implements NotificationGroupsDataCallback, NotificationGroupsDataSource, NotificationGroupsHostListener, TimePickerListener {
    /**
     * Bundle key under which settingUpdated is kept across recreation.
     */
    final private static String KEY_SETTING_UPDATED = "ManageScheduleHostFragment_Key_Setting_Updated";
    /**
     * The two child tags let setUpChildFragments find children the child fragment manager has
     * restored, so they are reused rather than added twice.
     */
    final private static String FTAG_SCHEDULE_DISPLAY = "ToDo.reminders.ManageScheduleDisplayFragment";
    final private static String FTAG_SCHEDULE_DATA = "ToDo.reminders.ManageScheduleDataFragment";
    final private static String FTAG_TIME_PICKER = ".companion.ManageScheduleHostFragment#timePicker";
    /**
     * Both children are assigned in setUpChildFragments during onCreate; the callbacks below use
     * them without null checks, so they rely on onCreate having run.
     */
    private NotificationGroupsDisplayFragment scheduleDisplayFragment;
    private NotificationGroupsDataFragment scheduleDataFragment;
    /**
     * Held weakly so this fragment does not keep the attaching activity alive; set in onAttach and
     * used only by showTimeZonePicker.
     */
    private WeakReference<IComponentHost> hostRef;
    /**
     * Listener passed to the latest showTimePicker call; picker results are forwarded to it, and
     * it is cleared when the picker closes.
     */
    private TimePickerListener timePickerListener;
    /**
     * Active to-do entries keyed by bucket number as a decimal string, e.g. "2"; filled once in
     * onCreate and never cleared.
     */
    private Map<String, List<BindOptions.OrderDetail>> reminderSlotsByTime = new HashMap<String, List<BindOptions.OrderDetail>>();
    /**
     * True once any save of a time, the alert setting or the time zone has been requested; onStop
     * reports OK or CANCEL from it.
     */
    private boolean settingUpdated = false;

    /**
     * Stores the patient context under the argument key that getPatientContext reads back.
     */
    public static Fragment newInstance(final PatientContext patientContext) {
        Fragment fragment = new ManageScheduleHostFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Groups reminders by the number of their to-do item's bucket; e.g. a TaskInstance whose
     * bucket is number 3 is appended to the list under "3". Items of any other type, or with a
     * null bucket, get no id and are skipped. Calling this again appends, so an entry would then
     * appear twice.
     */
    private void indexReminders(List<BindOptions.OrderDetail> reminders) {
        for (BindOptions.OrderDetail reminder : reminders) {
            //Get the bucket number for this reminder
            String id = null;
            if (reminder.getToDoItem() instanceof TaskInstance) {
                if (((TaskInstance)reminder.getToDoItem()).getBucket() != null) {
                    id = String.valueOf(((TaskInstance)reminder.getToDoItem()).getBucket().getNumber());
                }
            } else if (reminder.getToDoItem() instanceof MedicationBucket) {
                if (((MedicationBucket)reminder.getToDoItem()).getBucket() != null) {
                    id = String.valueOf(((MedicationBucket)reminder.getToDoItem()).getBucket().getNumber());
                }
            } else  if (reminder.getToDoItem() instanceof MedicationGroup) {
                if (((MedicationGroup)reminder.getToDoItem()).getBucket() != null) {
                    id = String.valueOf(((MedicationGroup)reminder.getToDoItem()).getBucket().getNumber());
                }
            }

            if (!StringUtils.isNullOrWhiteSpace(id)) {
                List<BindOptions.OrderDetail> todoItems = reminderSlotsByTime.get(id);
                if(todoItems == null) {
                    todoItems = new LinkedList<BindOptions.OrderDetail>();
                    reminderSlotsByTime.put(id, todoItems);
                }
                todoItems.add(reminder);
            }
        }
        // Here in onCreate the display fragment is not yet set up, so this call finds it null and
        // has no effect.
        setAccessibilityImportant(true);
    }

    /**
     * true lets accessibility services see the display fragment's view and moves focus to it;
     * false hides that view and all its descendants while the time zone picker covers it. Either
     * way nothing happens if the display fragment or its view is missing.
     */
    private void setAccessibilityImportant(boolean important) {
        if (important) {
            if (scheduleDisplayFragment != null && scheduleDisplayFragment.getView() != null) {
                scheduleDisplayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                scheduleDisplayFragment.getView().requestFocus();
            }
        } else {
            if (scheduleDisplayFragment != null && scheduleDisplayFragment.getView() != null) {
                scheduleDisplayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Gets the PatientContext given in the arguments
     * @return The PatientContext given in the arguments, or null
     */
    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Looks each child up by tag first, so the children restored after a configuration change are
     * reused; only those not yet added go into a single transaction. Both children share
     * R.id.wp_schedule_fragment_container.
     */
    private void setUpChildFragments() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        //setup Data Fragment
        scheduleDataFragment = (NotificationGroupsDataFragment) fm.findFragmentByTag(FTAG_SCHEDULE_DATA);
        if (scheduleDataFragment == null) {
            scheduleDataFragment = NotificationGroupsDataFragment.newInstance(getPatientContext());
        }
        if(!scheduleDataFragment.isAdded()) {
            ft.add(R.id.wp_schedule_fragment_container, scheduleDataFragment, FTAG_SCHEDULE_DATA);
        }
        //setup Display Fragment
        scheduleDisplayFragment = (NotificationGroupsDisplayFragment) fm.findFragmentByTag(FTAG_SCHEDULE_DISPLAY);
        if (scheduleDisplayFragment == null) {
            scheduleDisplayFragment = NotificationGroupsDisplayFragment.newInstance(getPatientContext());
        }
        if(!scheduleDisplayFragment.isAdded()){
            ft.add(R.id.wp_schedule_fragment_container, scheduleDisplayFragment, FTAG_SCHEDULE_DISPLAY);
        }

        // An empty transaction is not committed; executePendingTransactions runs a committed one
        // at once, so both children are added by the time onCreate returns.
        if (!ft.isEmpty()) {
            ft.commit();
            fm.executePendingTransactions();
        }
    }

    @Override
    public void onAlertSettingSaved(boolean enabled) {
        scheduleDisplayFragment.onSettingChanged(enabled);
    }

    /**
     * The display fragment is marked loaded before it is asked to refresh, so the refresh sees the
     * loaded flag.
     */
    @Override
    public void onLoadSuccess() {
        markListLoaded();
        scheduleDisplayFragment.refreshList();
    }

    @Override
    public void onLoadError() {
        scheduleDisplayFragment.updateState();
    }

    @Override
    public void onAlertSettingError() {
        scheduleDisplayFragment.refreshSettings();
    }

    @Override
    public void onSaveStarted() {
        // When a time zone save begins, the display redraws its time zone row.
        scheduleDisplayFragment.refreshTimeZone();
    }

    /**
     * A failed time zone save redraws the settings row from the stored settings.
     */
    @Override
    public void onSaveError() {
        scheduleDisplayFragment.refreshSettings();
    }

    /**
     * The data-source methods below read straight from the data fragment, so they only work after
     * setUpChildFragments.
     */
    @Override
    public int getLoadState() {
        return scheduleDataFragment.getLoadState();
    }

    @Override
    public List<TimeSlot> getSlots() {
        return scheduleDataFragment.getNotificationGroups();
    }

    /**
     * Answers with the data fragment's saving state; ScheduleBucketViewHolder ignores row clicks
     * that would open the picker while this is true.
     */
    @Override
    public boolean isTimeZoneChanged() {
        return scheduleDataFragment.isSaving();
    }

    @Override
    public TimeZoneSettings getTimeZoneSettings() {
        return scheduleDataFragment.getSettings();
    }

    /**
     * Returns only entries not yet completed for the given bucket key, e.g. "1" holding three
     * entries with one completed gives two. An unknown key gives an immutable empty list;
     * otherwise a new list is built, so the index itself is never handed out.
     */
    @Override
    public List<BindOptions.OrderDetail> getActiveEntries(String slotName) {
        List<BindOptions.OrderDetail> entries = reminderSlotsByTime.get(slotName);
        if(entries == null)
            return Collections.emptyList();
        List<BindOptions.OrderDetail> filteredEntries = new LinkedList<BindOptions.OrderDetail>();
        for(BindOptions.OrderDetail entry : entries) {
            if (!entry.isCompleted()) {
                filteredEntries.add(entry);
            }
        }
        return filteredEntries;
    }

    /**
     * Remembers the caller and shows the dialog with this fragment as its listener, so results
     * pass through onTimeSelected here. Only one caller is kept, and a second call replaces the
     * first. The dialog goes on getFragmentManager(), not the child manager.
     */
    @Override
    public void showTimePicker(int hour, int minute, TimePickerListener listener) {
        timePickerListener = listener;
        TimePickerDialog timePicker = TimePickerDialog.newInstance(hour, minute, TimePickerDialog.Mode.All, null);
        timePicker
                .setPositiveButtonText(getString(R.string.wp_generic_ok))
                .setNegativeButtonText(getString(R.string.wp_todo_personalize_timepicker_cancel))
                .setListener(this)
                .show(getFragmentManager(), FTAG_TIME_PICKER);
    }

    @Override
    public void refreshSettings() {
        scheduleDisplayFragment.refreshSettings();
    }

    /**
     * Sets the flag, asks the data fragment to save the chosen zone by its title, and stores the
     * option in the scoped cache under the patient's identifier. It then shows the display to
     * accessibility again, since showTimeZonePicker hid it.
     */
    public void onTimeZoneSelected(TimeZoneOption option) {
        settingUpdated = true;
        scheduleDataFragment.saveNotificationGroups(option.getTitle());
        ScopedCache.put("ToDo.ToDoDataHolder#KEY_TO_DO_TIMEZONE", option, getPatientContext().getPatient().getIdentifier());
        setAccessibilityImportant(true);
    }
    /**
     * Opens the time zone selection as a drill-down through the host, with this fragment as both
     * listener and target. The display stays hidden from accessibility until onTimeZoneSelected or
     * onReturnToSchedule. If the host reference is empty, nothing happens.
     */
    @Override
    public void showTimeZonePicker(String timeZoneSaveKeyId) {
        if(hostRef != null && hostRef.get() != null) {
            TimeZoneOption option = new TimeZoneOption(timeZoneSaveKeyId);
            Fragment fragment = TimeZoneSelectionFragment.newInstance(getPatientContext(), this, option);
            setAccessibilityImportant(false);
            fragment.setTargetFragment(this, 0);
            hostRef.get().launchComponentFragment(fragment, NavigationType.DRILLDOWN);
        }
    }
    /**
     * Each update method sets settingUpdated before requesting the save, so a save that later
     * fails still reports OK in onStop.
     */
    @Override
    public void updateAlertSetting(boolean isHide) {
        settingUpdated = true;
        scheduleDataFragment.saveSettings(isHide);
    }
    @Override
    public void updateTime(String id, int secondsOfDay) {
        settingUpdated = true;
        scheduleDataFragment.changeReminderValue(id, secondsOfDay);

    }

    @Override
    public void onReminderSaved(String id) {
        scheduleDisplayFragment.onItemUpdated(id);
    }
    @Override
    public void onReminderSaveError(String id) {
        scheduleDisplayFragment.refreshItem(id);
    }

    /**
     * A deletion redraws all rows, then tells the display the time zone changed for that id.
     */
    @Override
    public void onReminderDeleted(String id) {
        scheduleDisplayFragment.refreshAllItems();
        scheduleDisplayFragment.onTimeZoneChanged(id);
    }

    //region TimePickerListener
    /**
	 * TimePickerListener implementation.
	 */
	@Override
	public void onTimeSelectionChanged(boolean timeClosed) {
        // Forwards the close event and then drops the listener, so a later picker cannot deliver
        // results to a row that opened an earlier one.
        if (timePickerListener != null) {
            timePickerListener.onTimeSelectionChanged(timeClosed);
            timePickerListener = null;
        }
	}

	/**
	 * Always returns true to the dialog, whatever the forwarded listener returns and even when
	 * none is set.
	 */
	@Override
	public boolean onTimeSelected(TimePickerDialog adapterView, int hours, int minutes) {
        if (timePickerListener != null) {
            timePickerListener.onTimeSelected(adapterView, hours, minutes);
        }
		return true;
	}
    //endregion

    //region framework lifecycle methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag so a change made before recreation is still reported when the fragment
        // stops.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_SETTING_UPDATED)) {
            settingUpdated = savedInstanceState.getBoolean(KEY_SETTING_UPDATED);
        }
        //Index the cached ToDo items by schedule slot
        if(getPatientContext() != null && getPatientContext().getPatient() != null) {
            // Reads the tasks cached under the patient's identifier; with nothing cached the index
            // stays empty and every slot shows no entries.
            BindOptions bindOptions = (BindOptions) ScopedCache.get("ToDo.ToDoDataHolder#KEY_TO_DO_TASKS",getPatientContext().getPatient().getIdentifier());
            if (bindOptions != null) {
                indexReminders(bindOptions.getOrderDetails());
            }
        }
        // Runs after indexing, so the display fragment finds the index already filled when it asks
        // for active entries.
        setUpChildFragments();
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every menu item so no options menu entries show on this screen.
        menu.clear();
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_todo_manage_reminder_schedule_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set again in onResume and onReturnToSchedule so it comes back after a
        // drill-down screen has changed it.
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement IComponentHost throws, since the time
        // zone picker is launched through it.
        if (context instanceof IComponentHost) {
            hostRef = new WeakReference<>((IComponentHost) context);
        } else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(KEY_SETTING_UPDATED, settingUpdated);
        }
    }

    public void onReturnToSchedule() {
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
        setAccessibilityImportant(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        //Report whether a setting was updated to the target fragment.
        final Fragment parentFragment = getTargetFragment();
        if (parentFragment != null && parentFragment instanceof ToDoHostListener) {
            if(settingUpdated) {
                ((ToDoHostListener)parentFragment).onHostResult(HostType.MANAGE_REMINDER_SCHEDULE_HOST, DialogResult.OK, null);
            } else {
                ((ToDoHostListener)parentFragment).onHostResult(HostType.MANAGE_REMINDER_SCHEDULE_HOST, DialogResult.CANCEL, null);
            }
        }
    }

    /**
     * Needs the display fragment, so it must not be called before onCreate.
     */
    public void markListLoaded() {
        scheduleDisplayFragment.setListLoaded(true);
    }
    //endregion
}
