/*
 * Groups the Gson reply types of the to-do web services as static nested classes under a holder
 * that cannot be instantiated. List fields start as empty lists, so a reply that leaves a list out
 * still returns an empty one; an explicit JSON null replaces it with null. Settings objects are
 * created on first read when the reply has none and then kept, so later edits through the same
 * reply stick.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The replies of the to-do web services, as read from JSON.
 */
public class ServiceResponses {

    /**
     * The private constructor keeps the holder from being instantiated; only the nested classes
     * are used.
     */
    private ServiceResponses() {
    }

    /**
     * Reply of gettodos: the patient's appointments, health reminders, upcoming orders and
     * assigned tasks, with the time zone settings the task times are given in.
     */
    public static class ToDoEventList {
        @SerializedName("Appointments")
        private List<Appointment2> appointments = new ArrayList<>();

        @SerializedName("HealthAdvisories")
        private List<ToDoItem> healthAdvisories = new ArrayList<>();

        @SerializedName("UpcomingOrders")
        private List<ToDoItem> upcomingOrders = new ArrayList<>();

        @SerializedName("Tasks")
        private List<Task> tasks = new ArrayList<>();

        @SerializedName("TimeZoneSettings")
        private TimeZoneSettings timeZoneSettings;

        /**
         * Defaults to false when the JSON does not carry it.
         */
        @SerializedName("IsFromCache")
        private boolean fromCache;

        public List<Appointment2> getAppointments() {
            return appointments;
        }

        public List<ToDoItem> getHealthAdvisories() {
            return healthAdvisories;
        }

        public List<ToDoItem> getUpcomingOrders() {
            return upcomingOrders;
        }

        public List<Task> getTasks() {
            return tasks;
        }

        /**
         * Never null: a reply without settings gets the device-zone defaults.
         */
        public TimeZoneSettings getTimeZoneSettings() {
            // The created settings object is stored, so applyOption and later readers share one
            // instance.
            if (timeZoneSettings == null) {
                timeZoneSettings = new TimeZoneSettings();
            }
            return timeZoneSettings;
        }

        public boolean isFromCache() {
            return fromCache;
        }

        /**
         * Marks the reply as loaded again from the kept copy rather than received from the server.
         */
        public void setFromCache(boolean fromCache) {
            this.fromCache = fromCache;
        }

        /**
         * Makes the given zone the notification zone, so the reply can be loaded again with task
         * times in that zone.
         */
        public void applyOption(TimeZoneOption option) {
            // Goes through getTimeZoneSettings so that a reply without settings gets them created
            // before the title is set. Only the option's title is kept, not its date.
            getTimeZoneSettings().setNotificationTimeZoneTitle(option.getTitle());
        }
    }

    /**
     * Reply of the update calls: whether the server applied the update.
     */
    public static class DeleteTaskResponse {
        /**
         * A missing Success in the JSON leaves this false, so an empty reply counts as a failure.
         */
        @SerializedName("Success")
        private boolean success;

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Reply of gettodochanges: the recent changes to the patient's care plan.
     */
    public static class ToDoChanges {
        @SerializedName("Changes")
        private List<ChangeRecord> changeRecords = new ArrayList<>();

        public List<ChangeRecord> getChangeRecords() {
            return changeRecords;
        }
    }

    /**
     * Reply of puttaskinstances: the result for each task instance sent.
     */
    public static class TaskInstanceList {
        @SerializedName("TaskInstances")
        private List<TaskUpdateResponse> updates = new ArrayList<>();

        public List<TaskUpdateResponse> getUpdates() {
            return updates;
        }
    }

    /**
     * Reply of GetProgressData: completed and total task counts per task category.
     */
    public static class ProgressData {
        @SerializedName("Progress")
        private List<TaskProgress> items = new ArrayList<>();

        public List<TaskProgress> getItems() {
            return items;
        }

        /**
         * @return the progress of the category, or an empty one if the reply has none for it.
         */
        public TaskProgress getProgressFor(Task.TaskCategory category) {
            // The null check covers a reply whose Progress key was an explicit JSON null.
            if (items != null) {
                // First match wins, so if the reply lists one category twice, the later entry is
                // never returned.
                for (TaskProgress progress : items) {
                    if (progress.getContentType() == category) {
                        return progress;
                    }
                }
            }
            // The empty fallback is built fresh on each call and not added to the list, so changes
            // to it are lost.
            return new TaskProgress(category);
        }
    }

    /**
     * Reply of getPatientCreatedTasks.
     */
    public static class PatientCreatedTasks {
        @SerializedName("Tasks")
        private List<PatientCreatedTask> tasks = new ArrayList<>();

        public List<PatientCreatedTask> getTasks() {
            return tasks;
        }
    }

    /**
     * Reply of getpersonalizedgroups: the patient's reminder groups with their times, and the
     * time zone settings.
     */
    public static class PersonalizedGroups {
        @SerializedName("NotificationGroups")
        private List<TimeSlot> notificationGroups = new ArrayList<>();

        @SerializedName("TimeZoneSettings")
        private TimeZoneSettings settings;

        public List<TimeSlot> getNotificationGroups() {
            return notificationGroups;
        }

        /**
         * Never null: a reply without settings gets the device-zone defaults.
         */
        public TimeZoneSettings getSettings() {
            if (settings == null) {
                settings = new TimeZoneSettings();
            }
            return settings;
        }
    }

    /**
     * Reply of gettimezonelist: the zones the patient may pick for reminders.
     */
    public static class TimeZoneList {
        @SerializedName("TimeZones")
        private List<String> timeZones = new ArrayList<>();

        public List<String> getTimeZones() {
            return timeZones;
        }
    }

    /**
     * Reply of getnotificationsettings: the patient's reminder settings.
     */
    public static class NotificationSettingsResponse {
        /**
         * Both flags default to false when the JSON omits them.
         */
        @SerializedName("ReceiveTaskReminders")
        private boolean receiveTaskReminders;

        @SerializedName("UseDailyDigest")
        private boolean useDailyDigest;

        @SerializedName("Settings")
        private NotificationSettings settings;

        public boolean isReceiveTaskReminders() {
            return receiveTaskReminders;
        }

        public boolean isUseDailyDigest() {
            return useDailyDigest;
        }

        /**
         * Never null: a reply without settings gets settings with nothing supported.
         */
        public NotificationSettings getSettings() {
            // Created once on first read and kept, so every caller of this reply gets the same
            // settings object.
            if (settings == null) {
                settings = new NotificationSettings();
            }
            return settings;
        }
    }
}
