package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.ServiceResponses;
import com.brivitra.patientengagement.todo.models.TimeSlot;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * NOTE:
 * Interface between the NotificationGroups data callback and source objects
 * and the web service.
 */
public class NotificationGroupsDataFragment extends Fragment {

    /**
     * Interface for callback.
     * Reports the results of loading and saving notification group data to the parent fragment.
     */
    interface NotificationGroupsDataCallback
    {
        /**
         * Sent after the notification groups and settings from a successful load have been stored.
         */
        void onLoadSuccess();
        /**
         * Gets the same slot number that was passed to changeReminderValue, after the local slot
         * time was updated.
         */
        void onReminderSaved(String reminderNumber);
        /**
         * Sent after a failed load, once loadState is already -1.
         */
        void onLoadError();
        /**
         * Gets the slot number of a time save that failed or was refused by the permission check.
         */
        void onReminderSaveError(String reminder);
        /**
         * Gets the alert value stored in settings after the service accepted it.
         */
        void onAlertSettingSaved(boolean isDiffers);
        void onAlertSettingError();
        /**
         * Gets the time-zone title read back from settings after a successful
         * saveNotificationGroups request.
         */
        void onReminderDeleted(String reminderNumber);
        /**
         * Sent only from the saveNotificationGroups request path, just before the call starts.
         */
        void onSaveStarted();
        /**
         * Sent when that request fails or when its permission check is refused.
         */
        void onSaveError();
    }


    /**
     * Interface for Data Source.
     * Provides the notification group data to the display fragment.
     */
    interface NotificationGroupsDataSource {
        /** Retrieves all notification groups available. */
        List<TimeSlot> getSlots();

        void showTimeZonePicker(String timeSlot);

        void updateTime(String selectedTimeSlot, int setTime);

        /* Gets the active entries for the given reminder */
        List<BindOptions.OrderDetail> getActiveEntries(String reminder);

        void updateAlertSetting(boolean isAlertOnWhenTimeZoneDiffers);

        /**
         * Redraws the time zone settings row from the stored settings.
         */
        void refreshSettings();

        /**
         * The display side treats 0 as loading, 1 as loaded and any other value as an error.
         */
        int getLoadState();

        TimeZoneSettings getTimeZoneSettings();

        boolean isTimeZoneChanged();
    }

    /**
     * Parent fragment set in onAttach and cleared in onDetach; the service listeners check it for
     * null before calling.
     */
    private NotificationGroupsDataCallback callback;

    /**
     * Starts as an empty list in onCreate and is replaced by the service's list on a successful
     * load.
     */
    private List<TimeSlot> notificationGroups;

    /**
     * Null until the first successful load; the save handlers write into it.
     */
    private TimeZoneSettings settings;

    /**
     * 0 while loading, 1 loaded, -1 failed; set only in onCreate and in the load listeners.
     */
    private int loadState;

    /* Is service call in process? */
    private boolean isSaving;

    /**
     * Creates a new instance NotificationGroupsDataFragment.
     */
    public static NotificationGroupsDataFragment newInstance(PatientContext patientContext) {
        // The patient context is stored in the arguments so each service call can read it back
        // through getPatientContext.
        NotificationGroupsDataFragment fragment = new NotificationGroupsDataFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Sends reminderId to the time-zone setting endpoint; on success the same value is stored as
     * the notification time-zone title and that title is passed to onReminderDeleted. Without a
     * patient, no request is made.
     */
    private void deleteReminder(final String reminderId) {
        isSaving = true;
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            callback.onSaveStarted();
            ToDoServiceProvider.getService()
                     .putTimeZoneSetting(getPatientContext(), reminderId)
                     .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.DeleteTaskResponse>() {
                         public void handleResponse(ServiceResponses.DeleteTaskResponse results) {
                             // Settings change only here, after the service accepted the value, so
                             // a failed call keeps the previous title.
                             settings.setNotificationTimeZoneTitle(reminderId);
                             isSaving = false;
                             if (callback != null) {
                                 callback.onReminderDeleted(settings.getNotificationTimeZoneTitle());
                             }
                         }

                         @Override
                         public void onWebServiceComplete(ServiceResponses.DeleteTaskResponse results) {
                             handleResponse(results);
                         }
                     })
                     .setErrorListener(new OnWebServiceErrorListener() {
                         @Override
                         public void onWebServiceError(WebServiceFailedException errorException) {
                             // A failure shows a toast, clears isSaving and reports onSaveError,
                             // leaving settings unchanged.
                             ToastUtil.makeText(getContext(), R.string.wp_todo_settings_footer_servicefailed, Toast.LENGTH_LONG).show();
                             isSaving = false;
                             if (callback != null) { callback.onSaveError(); }
                         }
                     }
                     ).run();
        }
    }


    private void updateReminderTime(String reminderNumber, int setTime) {
        // reminderNumber must be a decimal number, since Long.valueOf throws NumberFormatException
        // otherwise.
        long reminderNum = Long.valueOf(reminderNumber);
        TimeSlot timeSlotUpdate = null;
        // Only the first slot whose number matches is updated.
        for (TimeSlot iTimeSlot : notificationGroups) {
            if (iTimeSlot.getNumber() == reminderNum) {
                timeSlotUpdate = iTimeSlot;
                break;
            }
        }

        //Any other values in date like day, month, year don't matter.
        Calendar cal = Calendar.getInstance();
        // The GMT zone is set before the fields, so hour and minute are zeroed in GMT rather than
        // local time.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.HOUR_OF_DAY, 0);   //0 is midnight
        cal.set(Calendar.MINUTE, 0);        //0 minutes
        // Calendar is lenient by default, so seconds above 59 roll into minutes and hours: setTime
        // 30600 gives 08:30:00 GMT.
        cal.set(Calendar.SECOND, setTime);  //setTime is the offset from midnight in seconds
        // The date part and the milliseconds are taken from the current moment.
        Date newTime = cal.getTime();

        timeSlotUpdate.setPersonalizedTime(newTime);
    }

    /**
     * Sends the choice to keep alerting when time zones differ; on success it is stored in
     * settings and the stored value goes to onAlertSettingSaved, on failure a toast is shown and
     * onAlertSettingError is sent. Unlike the time-zone path, no onSaveStarted is sent here.
     */
    private void saveAlertSetting(final boolean isContinueAlerts) {
        isSaving = true;
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            ToDoServiceProvider.getService()
                    .putTimeZoneAlertSetting(getPatientContext(), isContinueAlerts)
                    .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.DeleteTaskResponse>() {
                        public void handleResponse(ServiceResponses.DeleteTaskResponse results) {
                            //There isn't a web service response to deal with. (just fail or succeed).
                            settings.setAlertWhenDiffers(isContinueAlerts);
                            isSaving = false;
                            if (callback != null) {
                                callback.onAlertSettingSaved(settings.isAlertWhenDiffers());
                            }
                        }

                        @Override
                        public void onWebServiceComplete(ServiceResponses.DeleteTaskResponse results) {
                            handleResponse(results);
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                                                                                                            @Override
                                                                                                            public void onWebServiceError(WebServiceFailedException errorException) {
                                                                                                                ToastUtil.makeText(getContext(), R.string.wp_todo_settings_footer_servicefailed, Toast.LENGTH_LONG).show();
                                                                                                                isSaving = false;
                                                                                                                if (callback != null) {
                                                                                                                    callback.onAlertSettingError();
                                                                                                                }
                                                                                                            }
                                                                                                        }
                    ).run();
        }
    }

    /**
     * Sends the slot number and setTime as a decimal string; the local slot changes only after
     * success, so the cached list never holds an unsaved time.
     */
    private void saveReminderValue(final String reminderNumber, final int setTime) {
        isSaving = true;
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            ToDoServiceProvider.getService()
                    .putPersonalizedTime(getPatientContext(), reminderNumber, Integer.toString(setTime))
                    .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.DeleteTaskResponse>() {
                        public void handleResponse(ServiceResponses.DeleteTaskResponse results) {
                            //There isn't a web service response to deal with. (just fail or succeed).
                            updateReminderTime(reminderNumber, setTime);
                            isSaving = false;
                            if (callback != null) {
                                callback.onReminderSaved(reminderNumber);
                            }
                        }

                        @Override
                        public void onWebServiceComplete(ServiceResponses.DeleteTaskResponse results) {
                            handleResponse(results);
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                                                                                                            @Override
                                                                                                            public void onWebServiceError(WebServiceFailedException errorException) {
                                                                                                                // A failure keeps the slot's old time, shows the
                                                                                                                // save-failed toast and reports the slot number.
                                                                                                                ToastUtil.makeText(getContext(), R.string.wp_todo_personalize_save_failed, Toast.LENGTH_LONG).show();
                                                                                                                isSaving = false;
                                                                                                                if (callback != null) {
                                                                                                                    callback.onReminderSaveError(reminderNumber);
                                                                                                                }
                                                                                                            }
                                                                                                        }
                    ).run();
        }
    }


    @Nullable
    private PatientContext getPatientContext() {
        // Returns null when there are no arguments or the key is missing, which makes every
        // service method skip its request.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }


    /**
     * Replaces both the slot list and the settings from one response; without a patient, no
     * request is made and loadState stays 0.
     */
    private void loadNotificationGroups() {
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            ToDoServiceProvider.getService()
                .getPersonalizedGroups(getPatientContext())
                .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.PersonalizedGroups>() {
                    public void handleResponse(ServiceResponses.PersonalizedGroups result) {
                        notificationGroups = result.getNotificationGroups();
                        settings = result.getSettings();
                        // loadState is set before onLoadSuccess, so the parent already reads 1
                        // inside its callback.
                        loadState = 1;  //SUCCESS
                        if (callback != null) {
                            callback.onLoadSuccess();
                        }
                    }

                    @Override
                    public void onWebServiceComplete(ServiceResponses.PersonalizedGroups result) {
                        handleResponse(result);
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException errorException) {
                        // A failure shows a server-error toast and sets loadState to -1 before
                        // onLoadError.
                        ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                        loadState = -1; //ERROR
                        if (callback != null) {
                            callback.onLoadError();
                        }
                    }
                }
            ).run();
        }
    }

    /**@see NotificationGroupsDataSource#getNotificationGroups()*/
    public List<TimeSlot> getNotificationGroups() {
        // Returns the stored list object itself, so time changes made by updateReminderTime show
        // through it.
        return notificationGroups;
    }

    /**@see NotificationGroupsDataSource#saveNotificationGroups(String)*/



    public void saveNotificationGroups(String reminderNumber) {
        if (TodoDisplayHelper.canPersonalizeAssignedTaskTime(getPatientContext())) {
            deleteReminder(reminderNumber);
        } else {
            callback.onSaveError();
        }
    }

    /**
     * Same permission check; a refusal reports onReminderSaveError with the slot number.
     */
    public void changeReminderValue(String selectedTimeSlot, int setTime) {
        if (TodoDisplayHelper.canPersonalizeAssignedTaskTime(getPatientContext())) {
            saveReminderValue(selectedTimeSlot, setTime);
        } else {
            callback.onReminderSaveError(selectedTimeSlot);
        }
    }

    public void saveSettings(boolean isOnAlertsOn) {
        // Uses the Direct variant of the permission check; a refusal reports onAlertSettingError.
        if (TodoDisplayHelper.canPersonalizeAssignedTaskTimeDirect(getPatientContext())) {
            saveAlertSetting(isOnAlertsOn);
        } else {
            callback.onAlertSettingError();
        }
    }

    public TimeZoneSettings getSettings() {
        // Null before the first successful load.
        return settings;
    }

    /** @see NotificationGroupsDataSource#getLoadState()*/
    public int getLoadState(){
        // 0 until the load ends, then 1 or -1.
        return loadState;
    }

    /** @see NotificationGroupsDataSource#isSaving()*/
    public boolean isSaving() {
        // True while a save request is running; both its success and error listeners clear it.
        return isSaving;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        /*
         * Verify that the parent fragment implements the callback interface
         *
         */
        Fragment parentFragment = getParentFragment();
        // The parent must implement NotificationGroupsDataCallback, otherwise attaching throws
        // IllegalArgumentException.
        if (parentFragment instanceof NotificationGroupsDataFragment.NotificationGroupsDataCallback) {
            callback = (NotificationGroupsDataFragment.NotificationGroupsDataCallback) parentFragment;
        } else {
            throw new IllegalArgumentException(parentFragment.toString() + " must implement " + NotificationGroupsDataFragment.NotificationGroupsDataCallback.class.getName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);    //maintains existing instance and bypasses calls to onDestroy and onCreate.
        // These defaults are what the parent sees until the load responds: an empty list and
        // loadState 0.
        notificationGroups = new ArrayList<>();
        loadState = 0;
        isSaving = false;

        // Because the instance is retained, this load runs once per instance and is not repeated
        // after a rotation.
        loadNotificationGroups();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With callback cleared, a response arriving while detached still updates the cached data
        // but notifies nobody.
        callback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast needs an ArrayList, which holds for the list made in onCreate.
        outState.putParcelableArrayList("companion.notification_groups", (ArrayList<TimeSlot>) notificationGroups);
        outState.putBoolean("companion.restoreSuccess", true);
    }
}
