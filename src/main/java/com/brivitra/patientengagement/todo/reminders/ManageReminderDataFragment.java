/*
 * Loads the notification settings once from the to-do web service, keeps them in fields that
 * outlive configuration changes, and answers the settings screen's questions about what to show,
 * enable and check. The parent fragment must implement AccountSettingsCallbacks. Every web reply
 * first updates status and the fields, then calls back only if a parent is attached, so a parent
 * that reattaches after rotation reads the outcome from status. A save goes out with status
 * LOADING, which disables every control through isDataReady until the reply arrives. A failed save
 * shows a toast and reloads.
 */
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
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.ReminderData;
import com.brivitra.patientengagement.todo.models.ServiceResponses;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Retained non-UI fragment that loads the patient's notification settings, keeps them across
 * rotation and saves the changes the settings screen makes.
 */
public class ManageReminderDataFragment extends Fragment {

    /**
     * Implemented by the parent fragment, which redraws the settings display as the data changes.
     */
    interface AccountSettingsCallbacks {
        /** The settings were saved or a save failed; redraw from the current data. */
        void refreshDisplay();

        /** The settings could not be loaded. */
        void onSettingsLoadFailed();

        /** The settings have loaded. */
        void showDisplay();

        /** Not called: during a save the screen keeps its row spinners until refreshDisplay or a reload. */
        void hideDisplay();
    }

    /**
     * The digest time travels as the UTC time of day, e.g. "14:30:00".
     */
    private static final String DIGEST_TIME_FORMAT = "HH:mm:ss";

    /**
     * Null between onDetach and the next onAttach; replies that arrive then only update the
     * fields.
     */
    private AccountSettingsCallbacks callbacks;
    /**
     * LOADING until the first reply, so the controls stay disabled; also set to FAILED when no
     * patient is set.
     */
    private ReminderData status = ReminderData.LOADING;
    private boolean receiveTaskReminders;
    private boolean useDailyDigest;
    /**
     * Starts as an empty object so the getters below have an object to read before the load
     * completes.
     */
    private NotificationSettings settings = new NotificationSettings();

    public static ManageReminderDataFragment newInstance(PatientContext patientContext) {
        ManageReminderDataFragment fragment = new ManageReminderDataFragment();
        Bundle args = new Bundle();
        // Read back under the same key by getPatientContext; newInstance is the only way the
        // context reaches this fragment.
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        // Checked on the parent fragment, not the activity; a fragment added directly to an
        // activity has a null parent and fails here.
        if (!(parent instanceof AccountSettingsCallbacks)) {
            throw new IllegalArgumentException(parent + " must implement " + AccountSettingsCallbacks.class.getName());
        }
        callbacks = (AccountSettingsCallbacks) parent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once; the loaded settings survive configuration changes.
        setRetainInstance(true);
        loadSettings();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the old parent so a reply during rotation does not reach a destroyed screen;
        // status still records the outcome.
        callbacks = null;
    }

    private void loadSettings() {
        // Without a patient no request is made and no callback fires; the screen sees FAILED
        // through getToDoStatus.
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            status = ReminderData.FAILED;
            return;
        }
        // Set again because a reload after a failed save also comes through here.
        status = ReminderData.LOADING;
        ToDoServiceProvider.getService().getNotificationSettings(getPatientContext())
                .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.NotificationSettingsResponse>() {
                    @Override
                    public void onWebServiceComplete(ServiceResponses.NotificationSettingsResponse response) {
                        receiveTaskReminders = response.isReceiveTaskReminders();
                        useDailyDigest = response.isUseDailyDigest();
                        // The whole object is replaced with the reply's, including the per-type
                        // support and can-change flags the getters read.
                        settings = response.getSettings();
                        status = ReminderData.COMPLETED;
                        if (callbacks != null) {
                            callbacks.showDisplay();
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        status = ReminderData.FAILED;
                        if (callbacks != null) {
                            callbacks.onSettingsLoadFailed();
                        }
                    }
                })
                .run();
    }

    /**
     * Saves the reminder settings. Reminders are on for a daily digest or when any task type is
     * on. After a failed save the settings are loaded again from the server.
     *
     * @param useDigest True for one daily digest, false for a reminder whenever a task is due.
     * @param digestTime The local time of day of the daily digest.
     */
    public void saveSettings(boolean useDigest, Date digestTime, boolean general, boolean medication,
                             boolean questionnaire, boolean flowsheet, boolean education) {
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        // Reminders stay on with the digest even if every task type is off: useDigest true with
        // all five types false gives true, while all six false gives false.
        final boolean newReceive = useDigest || general || medication || questionnaire || flowsheet || education;
        final boolean newDigest = useDigest;
        // A reference to the held object, not a copy, so the setters below change what the getters
        // read before the server answers; a failed save reloads the object from the server.
        final NotificationSettings newSettings = settings;
        newSettings.setReceiveGeneralTaskReminders(general);
        newSettings.setReceiveMedicationTaskReminders(medication);
        newSettings.setReceiveQuestionnaireTaskReminders(questionnaire);
        newSettings.setReceiveFlowsheetTaskReminders(flowsheet);
        newSettings.setReceiveEducationTaskReminders(education);
        newSettings.setReceiveDailyDigest(newDigest);
        // Without a new time the stored UTC string is sent again unchanged.
        String digestTimeUtc = digestTime != null ? formatUtc(digestTime) : newSettings.getDailyDigestTimeUtc();
        newSettings.setDailyDigestTimeUtc(digestTimeUtc);

        // Makes isDataReady false, which disables the switch, frequency and task type controls
        // until the reply arrives.
        status = ReminderData.LOADING;
        ToDoServiceProvider.getService().putNotificationSettings(getPatientContext(), newReceive, newDigest, digestTimeUtc, newSettings)
                .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.DeleteTaskResponse>() {
                    @Override
                    public void onWebServiceComplete(ServiceResponses.DeleteTaskResponse response) {
                        // A reply without success is handled the same way as a transport error.
                        if (response.isSuccess()) {
                            // The two flags change only on success; the settings object was
                            // already changed before the request.
                            receiveTaskReminders = newReceive;
                            useDailyDigest = newDigest;
                            settings = newSettings;
                            status = ReminderData.COMPLETED;
                            if (callbacks != null) {
                                callbacks.refreshDisplay();
                            }
                        } else {
                            onSaveFailed();
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        onSaveFailed();
                    }
                })
                .run();
    }

    /**
     * The settings on the server are unknown after a failed save, so they are loaded again.
     */
    private void onSaveFailed() {
        // The toast needs a context and is skipped when detached, but the reload still runs so
        // status recovers.
        if (getContext() != null) {
            ToastUtil.makeText(getContext(), R.string.wp_todo_personalize_save_failed, Toast.LENGTH_LONG).show();
        }
        loadSettings();
    }

    private static String formatUtc(Date time) {
        // With the zone set to UTC, a Date shown as 16:30 on a device at UTC+2 formats as
        // "14:30:00".
        SimpleDateFormat format = new SimpleDateFormat(DIGEST_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    public ReminderData getToDoStatus() {
        return status;
    }

    public boolean isDataReady() {
        // Only COMPLETED counts; LOADING during a save and FAILED both read as not ready.
        return status == ReminderData.COMPLETED;
    }

    public boolean isPersonalizationAllowed() {
        return TodoDisplayHelper.canPersonalizeAssignedTaskTime(getPatientContext());
    }

    /**
     * The task type section shows when the organization offers reminders per task type.
     */
    public boolean isNotificationsVisible() {
        return TodoDisplayHelper.hasTaskTypeNotifications(getPatientContext());
    }

    public boolean isReminderOn() {
        return receiveTaskReminders;
    }

    public boolean isOnOffEnabled() {
        // Every editable control below requires this, so nothing can be changed while a request is
        // in flight or when personalization is not allowed.
        return isDataReady() && isPersonalizationAllowed();
    }

    public boolean isFrequencyVisible() {
        return settings.isDailyDigestSupported();
    }

    public boolean isFrequencyEnabled() {
        // The frequency choice also needs reminders on and the server's permission to change the
        // digest.
        return isOnOffEnabled() && receiveTaskReminders && settings.canChangeDailyDigest();
    }

    /** True for the daily digest, which the settings screen shows for true. */
    public boolean isWhenDueSelected() {
        return useDailyDigest;
    }

    /**
     * The digest time as today's local time. Until a digest time is stored, or when the stored
     * one cannot be read, the current time is offered.
     */
    public Date getReminderTime() {
        String utc = settings.getDailyDigestTimeUtc();
        // A blank string counts as no stored time, the same as null.
        if (utc == null || utc.trim().isEmpty()) {
            return new Date();
        }
        SimpleDateFormat format = new SimpleDateFormat(DIGEST_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Parsing fills only the time-of-day fields, so only those are copied from this
            // calendar.
            utcTime.setTime(format.parse(utc));
            // Today's UTC date takes the stored hour, minute and second: "14:30:00" becomes today
            // at 14:30 UTC, which a device at UTC+2 shows as 16:30.
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            today.set(Calendar.HOUR_OF_DAY, utcTime.get(Calendar.HOUR_OF_DAY));
            today.set(Calendar.MINUTE, utcTime.get(Calendar.MINUTE));
            today.set(Calendar.SECOND, utcTime.get(Calendar.SECOND));
            // Cleared so the result carries the stored time to the second rather than the current
            // milliseconds.
            today.set(Calendar.MILLISECOND, 0);
            return today.getTime();
        } catch (ParseException e) {
            return new Date();
        }
    }

    private boolean isTypeEnabled(boolean canChange) {
        // Shared rule for all five task types: ready data, personalization allowed, reminders on,
        // and the server allowing a change of that type.
        return isOnOffEnabled() && receiveTaskReminders && canChange;
    }

    public boolean isGeneralTaskVisible() {
        // Visibility depends only on server support, so a supported row still shows, but disabled,
        // while a save is in flight.
        return settings.isGeneralTaskReminderSupported();
    }

    public boolean isGeneralTaskEnabled() {
        return isTypeEnabled(settings.canChangeGeneralTaskReminder());
    }

    public boolean isGeneralTaskChecked() {
        // Read straight from the settings object, which a save changes before the server answers.
        return settings.isReceiveGeneralTaskReminders();
    }

    public boolean isMedicationTaskVisible() {
        return settings.isMedicationTaskReminderSupported();
    }

    public boolean isMedicationTaskEnabled() {
        return isTypeEnabled(settings.canChangeMedicationTaskReminder());
    }

    public boolean isMedicationTaskChecked() {
        return settings.isReceiveMedicationTaskReminders();
    }

    public boolean isQuestionnaireTaskVisible() {
        return settings.isQuestionnaireTaskReminderSupported();
    }

    public boolean isQuestionnaireTaskEnabled() {
        return isTypeEnabled(settings.canChangeQuestionnaireTaskReminder());
    }

    public boolean isQuestionnaireTaskChecked() {
        return settings.isReceiveQuestionnaireTaskReminders();
    }

    public boolean isFlowsheetTaskVisible() {
        return settings.isFlowsheetTaskReminderSupported();
    }

    public boolean isFlowsheetTaskEnabled() {
        return isTypeEnabled(settings.canChangeFlowsheetTaskReminder());
    }

    public boolean isFlowsheetTaskChecked() {
        return settings.isReceiveFlowsheetTaskReminders();
    }

    public boolean isEducationTaskVisible() {
        return settings.isEducationTaskReminderSupported();
    }

    public boolean isEducationTaskEnabled() {
        return isTypeEnabled(settings.canChangeEducationTaskReminder());
    }

    public boolean isEducationTaskChecked() {
        return settings.isReceiveEducationTaskReminders();
    }
}
