/*
 * Turns to-do data (appointments, health advisories, task instances, medications, patient-created
 * tasks) into display strings, colors, time values and tinted drawables for the to-do screens, and
 * answers access questions from security points and organization features. Everything is static
 * and keeps no shared state; callers pass in a Context or PatientContext and get a fresh value
 * back, or, in getHealthAdvisoryStatus, get caller-owned builders filled. getItemTitle is the main
 * dispatch point: it routes appointments through getVisitTitle and the eVisit title, and
 * medication tasks through MedicationTextHelper. Time helpers share one model in which a time of
 * day travels as a Date, either epoch millis read in GMT or a moment in the device zone.
 */
package com.brivitra.patientengagement.todo.companion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.util.MutableInt;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.adapter.TodoAdapter;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.brivitra.patientengagement.todo.models.Appointment2;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskGroup;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeZoneOption;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.ToDoItem;
import com.brivitra.patientengagement.todo.models.Medication2;
import com.brivitra.patientengagement.todo.models.MedicationBucket;
import com.brivitra.patientengagement.todo.models.MedicationGroup;
import com.brivitra.patientengagement.todo.models.TimeSlot;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.FriendlyName;
import com.brivitra.patientengagement.todo.models.ContactInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TodoDisplayHelper {

    /**
     * Converts the current device time into an instance of TimeZoneOption for comparison to Task-values
     *
     * @return A TimeZoneOption representing the time now in the current device time zone
     */
    public static TimeZoneOption nowInDeviceZone() {
        // The zone is read on every call, so a change to the device zone is picked up by the next
        // comparison without restarting.
        TimeZone tz = TimeZone.getDefault();
        return new TimeZoneOption(tz.getID());
    }

    /**
     * Converts the input time to an instance of TimeZoneOption for comparison to Task-values
     *
     * @return The input date as a {@link TimeZoneOption}
     */
    protected static TimeZoneOption timeInDeviceZone(Date arbitraryDate) {
        // Pairs the device zone with the given date rather than now, so offsets that depend on the
        // date, such as daylight saving, follow that date; convertToDeviceTime relies on this for
        // its fixed reference date.
        return new TimeZoneOption(TimeZone.getDefault().getID(), arbitraryDate);
    }

    /**
     * Returns the recurrence text of a patient-created task
     *
     * @return the recurrence text
     */
    public static String getRecurrenceText(Context context, PatientCreatedTask item) {
        // One-time tasks are checked before the schedule, so they get the no-recurrence text even
        // when they also have a schedule.
        if(item.isOneTime()) {
            return context.getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
        }else if (item.getSchedule() == null) {
            // A repeating task with no schedule yields null, not an empty string, so callers must
            // handle null.
            return null;
        }else if (item.getSchedule().getIntervalDays() % 7 == 0) {
            return context.getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_selection_weeks, item.getSchedule().getIntervalDays() / 7, item.getSchedule().getIntervalDays() / 7);
        }
        return context.getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_selection_days, item.getSchedule().getIntervalDays(), item.getSchedule().getIntervalDays());
    }

    /**
     * Given appointment, return text to display using resource strings.
     */
    public static String getVisitTitle(Appointment2 appt, Context context) {
        // eVisit appointments never use the visit type; their title comes from the eVisit status
        // and reason.
        if (appt.hasEVisit()) {
            return getEVisitTitle(appt, context);
        }

        String visitTitle = appt.getVisitType();
        // Only a blank visit type falls back to the component appointments; a non-blank one is
        // returned as is.
        if (StringUtils.isNullOrWhiteSpace(visitTitle)) {
            int numComponents = appt.getComponentCount();
            if (numComponents > 0) {
                ArrayList<Appointment2> components = appt.getComponentAppointments();
                String first = components.get(0).getVisitType();
                // A blank component visit type is replaced by the default visit string, so the
                // combined titles never hold an empty slot.
                if (StringUtils.isNullOrWhiteSpace(first)) {
                    first = context.getString(R.string.wp_todo_default_visit_string);
                }
                if (numComponents == 1) {
                    visitTitle = first;
                } else if (numComponents == 2) {
                    String second = components.get(1).getVisitType();
                    if (StringUtils.isNullOrWhiteSpace(second)) {
                        second = context.getString(R.string.wp_todo_default_visit_string);
                    }
                    visitTitle = context.getString(R.string.wp_todo_appointment_panel_visit_title_two_component_appointments, first, second);
                } else {
                    // For three or more components only the first is named and the rest are
                    // counted: components A, B and C give the more-than-two string with "A" and
                    // "2".
                    visitTitle = context.getString(R.string.wp_todo_appointment_panel_visit_title_more_than_two_component_appointments, first, Integer.toString(numComponents - 1));
                }
            } else {
                // An appointment with no visit type and no components gets the default visit
                // string.
                visitTitle = context.getString(R.string.wp_todo_default_visit_string);
            }
        }
        return visitTitle;
    }
    /**
     * Gives the short name of the zone the appointment is shown in, used as the suffix in
     * getAppointmentTimeAndZone.
     */
    static String getZoneDisplayName(Appointment2 appt, Date date) {
        TimeZone tz;
        if (appt.usesDeviceTimeZone()) {
            tz = TimeZone.getDefault();
        } else {
            tz = appt.getTimeZone();
        }
        // Covers an appointment that does not use the device zone but has no zone of its own.
        if (tz == null) {
            tz = TimeZone.getDefault();
        }

        // The daylight name is chosen only when the zone observes daylight time and the given date
        // falls inside it, so a winter date gets the standard short name.
        return tz.getDisplayName(tz.useDaylightTime() && tz.inDaylightTime(date), TimeZone.SHORT, LocaleUtil.getFormatterLocale());
    }

    /**
     * Order titles use the same type dispatch as list items, so an order wrapping an appointment
     * or task gets the same title it would have in the list.
     */
    public static String getOrderTitle(BindOptions.OrderDetail order, Context context, PatientContext patientContext) {
        Object orderItem = order.getItem();
        return getItemTitle(orderItem, context, patientContext);
    }

    public static String getLastDoneText(ToDoItem item, Context context) {
        ToDoItem.ToDoStatus status = item.getStatus();
        // Addressed and completed items get an empty string here because getHealthAdvisoryStatus
        // already puts their last-done date into the status text; a missing date also gives an
        // empty string, never null.
        String lastDoneDate = item.getLastDoneDate() == null || status == ToDoItem.ToDoStatus.ADDRESSED || status == ToDoItem.ToDoStatus.COMPLETED ? "" : context.getString(R.string.wp_todo_healthAdvisory_last_done_on, DateUtil.dateToString(context, item.getLastDoneDate(), DateUtil.DateFormatType.MEDIUM));
        return lastDoneDate;
    }

    /**
     * Maps a slot's number to a localized group name by comparing it with each TimeOfDay id in
     * turn; a null slot gives an empty string.
     */
    public static String getReminderGroupName(TimeSlot timeSlot, Context context) {
        if(timeSlot != null) {
            int id;
            if (TimeSlot.TimeOfDay.MORNING.getId() == timeSlot.getNumber()) {
                id = R.string.wp_todo_reminder_group_morning;
            } else if (TimeSlot.TimeOfDay.MIDDAY.getId() == timeSlot.getNumber()) {
                id = R.string.wp_todo_reminder_group_midday;
            } else if (TimeSlot.TimeOfDay.AFTERNOON.getId() == timeSlot.getNumber()) {
                id = R.string.wp_todo_reminder_group_afternoon;
            } else if (TimeSlot.TimeOfDay.EVENING.getId() == timeSlot.getNumber()) {
                id = R.string.wp_todo_reminder_group_evening;
            } else if (TimeSlot.TimeOfDay.BEDTIME.getId() == timeSlot.getNumber()) {
                id = R.string.wp_todo_reminder_group_bedtime;
            } else if (TimeSlot.TimeOfDay.AS_NEEDED.getId() == timeSlot.getNumber()) {
                id = R.string.wp_todo_reminder_group_as_needed;
            } else if (TimeSlot.TimeOfDay.ANYTIME.getId() == timeSlot.getNumber()) {
                id = R.string.wp_todo_reminder_group_byendofday;
            } else if (TimeSlot.TimeOfDay.OTHER.getId() == timeSlot.getNumber()) {
                id = R.string.wp_todo_reminder_group_other;
            } else {
                // A number matching no known TimeOfDay id shows the slot's own title, which is not
                // localized here and may be null.
                return timeSlot.getTitle();
            }
            return context.getString(id);
        }
        return "";
    }

    /**
     * Given an item, return text to display using resource strings.
     */

    public static String getItemTitle(Object item, Context context, PatientContext patientContext) {
        // The order of the instanceof checks decides the title when an object matches more than
        // one type; any type not listed gives an empty string.
        if (item instanceof Appointment2) {
            return getVisitTitle((Appointment2)item, context);
        } else if (item instanceof ToDoItem) {
            return ((ToDoItem)item).getName();
        } else if (item instanceof TaskInstance) {
            TaskInstance taskInstance = (TaskInstance)item;
            // Medication-administration tasks are titled by medication name, which honours the
            // friendly-name feature, not by the task description.
            if (taskInstance.getCategory() == Task.TaskCategory.MAR) {
                return MedicationTextHelper.getMedicationDisplayName(taskInstance.getDetails().getMedication(), context, patientContext);
            }
            return taskInstance.getDetails().getDescription();
        } else if (item instanceof MedicationBucket) {
            return context.getString(R.string.wp_todo_medscoach_medsbucket_title);
        } else if (item instanceof MedicationGroup) {
            MedicationGroup medGroup = (MedicationGroup) item;
            // Group titles come from the group itself, which takes the Context for its own
            // resources.
            return medGroup.getTitle(context);
        }
        return "";
    }

    public static String formatTime(Date time, boolean is24HourTime) {
        // A null time gives null rather than an empty string, so the caller decides what to show.
        if (time == null) {
            return null;
        }
        // The time is read in GMT (see getTimeFormat), so it is treated as a time of day stored as
        // millis from midnight GMT: new Date(9 * 3600 * 1000) formats as "9:00 AM", or "09:00" in
        // 24-hour form.
        DateFormat displayFormat = getTimeFormat(is24HourTime);
        return displayFormat.format(time);
    }

    /**
     * Get a DateFormat parser for GMT (UTC) time in either 24 hour or 12 hour format.
     */

    public static DateFormat getTimeFormat(boolean is24HourTime) {
        // Both patterns are fixed, so the device's 24-hour setting only applies when the caller
        // passes it in; getTimeFormatForLocale reads it from the device instead.
        String format = "h:mm a";
        if (is24HourTime) {
            format = "HH:mm";
        }
        DateFormat dateFormat = new SimpleDateFormat(format, LocaleUtil.getFormatterLocale());
        // Fixing GMT makes the output independent of the device zone; without it, the same millis
        // would show a different clock time in each zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // A new formatter is built on each call, so callers never share a SimpleDateFormat
        // instance.
        return dateFormat;
    }

    /**
     * Return a Date instance from an integer number of seconds after the start of the day (i.e., midnight)
     * in the current Time Zone
     */
    public static Date dateFromSecondsOfDay(int secondsOfDay) {
        // Starts from the current instant, so the result is today's date in the device zone with
        // the clock fields replaced.
        Calendar cal = Calendar.getInstance();
        // Splits seconds into hour, minute and second: 45296 gives 45296 / 3600 = 12 hours, 2096 /
        // 60 = 34 minutes and 45296 % 60 = 56 seconds, that is 12:34:56 today.
        int hr = secondsOfDay / 3600;
        int min = (secondsOfDay % 3600) / 60;
        // Calendar is lenient by default, so 86400 seconds or more sets an hour of 24 or above and
        // rolls the date forward instead of throwing.
        cal.set(Calendar.HOUR_OF_DAY, hr);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, secondsOfDay % 60);
        // Milliseconds are cleared so two results for the same seconds value compare equal.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Safely read a serialized date from a parcel.
     */
    public static Date readDate(Parcel parcel) {
        Date rv;
        // Must be read at the same parcel position where writeDate wrote its long, or every later
        // read is shifted.
        long dateLong = parcel.readLong();
        // -1 is the marker writeDate uses for a null date.
        if (dateLong != -1) {
            rv = new Date(dateLong);
        } else {
            rv = null;
        }
        return rv;
    }

    /**
     * Safely write a serialized representation of a date to a parcel.
     */
    public static void writeDate(Parcel parcel, @Nullable Date date) {
        // A null date is written as -1 so the parcel always holds exactly one long for this field
        // and readDate can rebuild the null.
        long dateLong = -1;
        if (date != null) {
            dateLong = date.getTime();
        }
        parcel.writeLong(dateLong);
    }

    /**
     * Converts a date from the device's time zone to a particular recipient's time zone.
     *
     * @param date The date to convert
     * @param recipientTz The timezone to convert the provided date to
     * @return The date converted from the device timezone to the recipient timezone
     */
    public static Date convertToDeviceTime(Date date, TimeSlot slot, TimeZoneOption recipientTz, TimeZoneOption overallTimeZone) {

        // A null date is passed through as null, before any zone option is touched.
        if (date == null) return null;

        // Offset gap between the recipient zone and the overall zone; for example a recipient at
        // +1 hour and an overall zone at -5 hours give +6 hours.
        long timezoneDiff = recipientTz.getOffsetMillis() - overallTimeZone.getOffsetMillis();
        // Without a slot, or with slot number 0, the instant is only shifted by the gap: with the
        // +6 hour gap above, 09:00 becomes 15:00.
        if (slot == null || slot.getNumber() == 0) {
            return new Date(date.getTime() + timezoneDiff);
        }
        // Finds the start of the target day: the date is moved by the recipient offset minus the
        // device's current offset, then cut to the beginning of its day.
        Date dateInOverall = DateUtil.getBeginningOfDay(new Date(date.getTime() + recipientTz.getOffsetMillis() - nowInDeviceZone().getOffsetMillis()));

        // A personalized slot time takes precedence over the slot's default time.
        Date timeToSet = (slot.getPersonalizedTime() != null ? slot.getPersonalizedTime() : slot.getDefaultTime());
        Date _1840 = DateUtil.stringToDate("1840-12-31T00:00:00");
        // The slot time is moved by the device-zone offset taken at the fixed reference date
        // parsed above, so the time of day is worked out with the offset in force on that date
        // rather than today's.
        Date _1840InOverall = new Date(timeToSet.getTime() - timeInDeviceZone(_1840).getOffsetMillis());
        Date beginningOfDayOverall = DateUtil.getBeginningOfDay(_1840InOverall);

        // Time of day of the slot, in millis, measured from the beginning of its own day.
        Long millisIntoTheDay = _1840InOverall.getTime() - beginningOfDayOverall.getTime();
        // Moves that time of day into the overall zone and back out of the current device offset.
        // When all offsets are zero, a slot at 08:00 gives 8 hours here and the result is the
        // start of the target day plus 8 hours.
        Long millisTo1840Recipient = millisIntoTheDay - overallTimeZone.getOffsetMillis() + nowInDeviceZone().getOffsetMillis();
        return new Date(dateInOverall.getTime() + millisTo1840Recipient);

    }

    /**
     * Retrieves a list of TaskInstances visible in the provided RecyclerView
     * @param recyclerView The RecyclerView to be checked for visible TaskInstances. Returns null if it does not hold a TodoAdapter
     * @return A list of TaskInstances visible in the provided RecyclerView
     */
    public static List<TaskInstance> getVisibleItems(RecyclerView recyclerView) {
        // Any other adapter gives null, not an empty list, so callers must tell "no adapter" apart
        // from "nothing visible".
        if(!(recyclerView.getAdapter() instanceof TodoAdapter)) return null;
        List<TaskInstance> instanceList = new ArrayList<>();
        TodoAdapter todoAdapter = (TodoAdapter)recyclerView.getAdapter();
        int count = todoAdapter.getItemCount();
        // Walks every adapter position, but only positions with a bound view holder can count, so
        // off-screen items are skipped.
        for(int i=0; i<count; ++i) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            // Only fully visible rows count; a row cut off at either edge is left out (see
            // isViewVisibleIn).
            if(holder != null && isViewVisibleIn(holder.itemView, recyclerView)) {
                Object item = todoAdapter.getItem(i);
                if(item instanceof TaskInstance) {
                    instanceList.add((TaskInstance)item);
                } else if(item instanceof MedicationGroup) {
                    // A visible medication group adds all of its tasks, so one row can add several
                    // instances; other item types add nothing.
                    instanceList.addAll(((TaskGroup)item).getTasks());
                }
            }
        }
        return instanceList;
    }

    public static void showServerErrorToast(Activity activity) {
        // A null activity shows no toast and is ignored silently.
        if (activity != null) {
            ToastUtil.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    public static void invalidateAlertsForPatient(Context context) {
        // Passes the call on to the component registered under the MyChartRef key; it relies on
        // that component being registered.
        ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).invalidateAlertsForPatient(context);
    }

    /**
     * Fills in the status text, date text and status color of a health advisory item.
     */
    public static void getHealthAdvisoryStatus(@NonNull ToDoItem item, @NonNull Context context, @NonNull StringBuilder statusText,
                                               @NonNull StringBuilder dateText, @NonNull MutableInt colorId, @NonNull StringBuilder secondaryText) {
        // statusText and dateText are cleared at the start, so reused builders never keep text
        // from an earlier item; secondaryText is cleared only when an update is pending.
        statusText.setLength(0);
        dateText.setLength(0);
        String customStatus = item.getStatusText();
        ToDoItem.ToDoStatus status = item.getStatus();
        String text;
        // The pending-update branch (at the end) takes over whenever an update is waiting, and in
        // it the due status and colorId are not used.
        if (item.getUpdateInfo() == null || !item.getUpdateInfo().isUpdatePending()) {
            // A custom status text overrides the standard wording only for overdue and due items,
            // and sets only the color and status text, leaving dateText empty.
            if (!StringUtils.isNullOrWhiteSpace(customStatus) && (status == ToDoItem.ToDoStatus.OVERDUE || status == ToDoItem.ToDoStatus.DUE)) {
                statusText.append(item.getStatusText());
                // The literal text "<blank>", in any letter case, means the status line is shown
                // empty while the color is still set.
                if (statusText.toString().equalsIgnoreCase("<blank>")) {
                    statusText.setLength(0);
                }
                colorId.value = status == ToDoItem.ToDoStatus.OVERDUE ? R.color.wp_HealthAdvisory_Overdue : R.color.wp_HealthAdvisory_Due;
                return;
            }
            switch (status) {
                case OVERDUE:
                    colorId.value = R.color.wp_HealthAdvisory_Overdue;
                    dateText.append(DateUtil.dateToString(context, item.getDueDate()));
                    // An overdue item with no due date falls back to the not-due-yet wording
                    // rather than an overdue-since text with no date.
                    if (StringUtils.isNullOrWhiteSpace(dateText)) {
                        text = context.getString(R.string.wp_todo_healthAdvisory_not_due_yet);
                    } else {
                        text = context.getString(R.string.wp_todo_healthAdvisory_overdue_since, dateText);
                    }
                    break;
                case DUE:
                    colorId.value = R.color.wp_HealthAdvisory_Due;
                    dateText.append(DateUtil.dateToString(context, item.getDueDate()));
                    // A due item with no due date returns with the color set and the status text
                    // left empty.
                    if (StringUtils.isNullOrWhiteSpace(dateText)) {
                        return;
                    }
                    text = context.getString(R.string.wp_todo_healthAdvisory_due_since, dateText);
                    break;
                case DUE_SOON:
                    colorId.value = R.color.wp_HealthAdvisory_DueSoon;
                    dateText.append(DateUtil.dateToString(context, item.getDueDate()));
                    if (StringUtils.isNullOrWhiteSpace(dateText)) {
                        text = context.getString(R.string.wp_todo_healthAdvisory_due_soon);
                    } else {
                        text = context.getString(R.string.wp_todo_healthAdvisory_due_on, dateText);
                    }
                    break;
                case POSTPONED:
                    colorId.value = R.color.wp_HealthAdvisory_Postponed;
                    // Postponed items show the postponed date, not the due date.
                    dateText.append(DateUtil.dateToString(context, item.getPostponedDate()));
                    if (StringUtils.isNullOrWhiteSpace(dateText)) {
                        text = context.getString(R.string.wp_todo_healthAdvisory_postponed);
                    } else {
                        text = context.getString(R.string.wp_todo_healthAdvisory_postponed_until, dateText);
                    }
                    break;
                case NOT_DUE:
                    colorId.value = R.color.wp_HealthAdvisory_NotDue;
                    dateText.append(DateUtil.dateToString(context, item.getDueDate()));
                    if (StringUtils.isNullOrWhiteSpace(dateText)) {
                        text = context.getString(R.string.wp_todo_healthAdvisory_not_due);
                    } else {
                        text = context.getString(R.string.wp_todo_healthAdvisory_not_due_until, dateText);
                    }
                    break;
                case ADDRESSED:
                    colorId.value = R.color.wp_HealthAdvisory_Addressed;
                    // Addressed and completed items show the last-done date, which is why
                    // getLastDoneText returns nothing for them.
                    dateText.append(DateUtil.dateToString(context, item.getLastDoneDate()));
                    if (StringUtils.isNullOrWhiteSpace(dateText)) {
                        text = context.getString(R.string.wp_todo_healthAdvisory_addressed);
                    } else {
                        text = context.getString(R.string.wp_todo_healthAdvisory_addressed_on, dateText);
                    }
                    break;
                case COMPLETED:
                    colorId.value = R.color.wp_HealthAdvisory_Completed;
                    dateText.append(DateUtil.dateToString(context, item.getLastDoneDate()));
                    if (StringUtils.isNullOrWhiteSpace(dateText)) {
                        text = context.getString(R.string.wp_todo_healthAdvisory_completed);
                    } else {
                        text = context.getString(R.string.wp_todo_healthAdvisory_completed_on, dateText);
                    }
                    break;
                case AGED_OUT:
                // Aged-out and excluded items share the never-due color with the plain not-due
                // text, and no date is filled in.
                case EXCLUDED:
                    colorId.value = R.color.wp_HealthAdvisory_NeverDue;
                    text = context.getString(R.string.wp_todo_healthAdvisory_not_due);
                    break;
                default:
                    // Any other status sets no color, so colorId keeps its earlier value; a blank
                    // status text returns with an empty status line.
                    if (StringUtils.isNullOrWhiteSpace(item.getStatusText())) {
                        return;
                    }
                    text = item.getStatusText();
                    break;
            }
        } else {
            secondaryText.setLength(0);
            // For a pending update the date is when the update was entered; if it cannot be
            // formatted, the status stays empty and colorId is not changed.
            dateText.append(DateUtil.dateToString(context, item.getUpdateInfo().getEnteredDate()));
            if (StringUtils.isNullOrWhiteSpace(dateText)) {
                statusText.setLength(0);
                return;
            }
            text = context.getString(R.string.wp_todo_healthAdvisory_last_submitted, dateText);
        }
        // Reached only by branches that set text; every early return above leaves statusText empty
        // or holding the custom status.
        statusText.append(text);
    }

    /**
     * True only when the view is visible, has non-zero height, and lies wholly inside the parent's
     * drawing rectangle on the vertical axis.
     */
    private static boolean isViewVisibleIn(View view, View parentView) {
        Rect parentRect =new Rect();
        parentView.getDrawingRect(parentRect);

        // The test is for full containment: with a parent from 0 to 1000, a view at y 950 with
        // height 100 ends at 1050 and counts as not visible. Horizontal position is not checked.
        return view.getVisibility() == View.VISIBLE &&
                view.getHeight() != 0 &&
                parentView.getHeight() != 0 &&
                parentRect.top <= view.getY() &&
                parentRect.bottom >= view.getY() + view.getHeight();
    }

    /**
     * Indicates whether the provided patient context has right to review appointment details
     * @return true if the provided patient context has the correct security point
     */
    public static boolean hasAppointmentReviewRight(PatientContext patientContext) {
        return hasSecurityPoint2(patientContext, "APPTREVIEW");
    }

    /**
     * When the user acts as a proxy, the right is checked on the patient being viewed, and a
     * missing patient means no right; otherwise it is checked on the user. A null patientContext
     * is not guarded here.
     */
    private static boolean hasSecurityPoint2(PatientContext patientContext, String securityPoint) {
        if (patientContext.isPatientProxy()) {
            IPEPatient subject = patientContext.getPatient();
            return subject != null && subject.hasSecurityPoint(securityPoint);
        }
        return patientContext.getUser().hasSecurityPoint(securityPoint);

    }

    /**
     * Returns the title of an eVisit appointment
     * @param appt The appointment with an eVisit that will have a title
     * @param context A usable context
     * @return The title of the eVisit appointment
     */
    private static String getEVisitTitle(Appointment2 appt, Context context) {
        EVisit eVisit = appt.getEVisit();
        String reason = eVisit.getReasonForVisit();
        String evisitName;
        // The eVisit name comes from the current session's organization when there is one, and
        // from a string resource otherwise.
        IPEOrganization organization = ContextProvider.get().getContext().getOrganization();
        if (organization != null) {
            evisitName = organization.getCustomString(context, IPEOrganization.OrganizationCustomString.EVisitName);
        } else {
            evisitName = context.getString(R.string.wp_futureappointment_evisit_name);
        }
        int titleToDisplay;
        // Whether the appointment is completed is passed into the status lookup, so the same
        // eVisit can map differently once the visit is done.
        switch (eVisit.getEVisitStatus(appt.getStatus() == Appointment2.AppointmentStatus.COMPLETED)) {
            case NEW_MESSAGE:
                titleToDisplay = R.string.wp_todo_evisit_unread_response;
                break;
            // Submitted, under-review, read-message and deleted-response eVisits all share the
            // submitted title; only a new message gets its own wording.
            case SUBMITTED:
            case UNDER_REVIEW:
            case READ_MESSAGE:
            case DELETED_RESPONSE:
                titleToDisplay = R.string.wp_todo_evisit_submitted;
                break;
            default:
                titleToDisplay = R.string.wp_todo_evisit_not_submitted;
                break;
        }

        // Every title string is formatted with the eVisit name first and the visit reason second.
        return context.getString(titleToDisplay, evisitName, reason);
    }

    /**
     * When parsing time format, make sure the displayed time matches how the phone is configured
     * (i.e., based on the local device settings related to 24-hour clock)
     * @param context Context used to find out if the device is set for 24-hour clock.
     * @return SimpleDateFormat that can parse the displayed format string.
     */
    public static DateFormat getTimeFormatForLocale(Context context) {
        String staticTimeFormat12 = "h:mm a";
        String staticTimeFormat24 = "HH:mm";
        // Follows the device's 24-hour setting; unlike getTimeFormat, no time zone is set, so the
        // formatter uses the device default zone.
        if(android.text.format.DateFormat.is24HourFormat(context)) {
            return new SimpleDateFormat(staticTimeFormat24, LocaleUtil.getFormatterLocale());
        } else {
            return new SimpleDateFormat(staticTimeFormat12, LocaleUtil.getFormatterLocale());
        }
    }

    public static boolean hasHealthReminderRight(PatientContext patientContext) {
        return hasSecurityPoint2(patientContext, "HEALTHREMINDERS");
    }

    /**
     * Determines whether a direction should be right-to-left or left-to-right.
     * @return true if the current language should be treated as right-to-left
     */
    public static boolean isRightToLeft(@NonNull Context context) {
        // Despite the NonNull annotation, a null context or missing resources gives left-to-right.
        if (context == null || context.getResources() == null) return false;
        // Read from a resource bool, so the direction follows whichever resource set the current
        // configuration picks.
        return context.getResources().getBoolean(com.brivitra.patientengagement.core.R.bool.wp_is_right_to_left);
    }

    public static boolean hasHealthReminderScheduleRight(PatientContext patientContext) {return hasSecurityPoint2(patientContext, "HEALTHREMINDERSCHEDULE");  }
    public static boolean canMakeAppointment(PatientContext patientContext) {
        return hasSecurityPoint2(patientContext, "MAKEAPPT");
    }

    public static boolean canActOnAssignedTasks(PatientContext patientContext) {
        return hasSecurityPoint2(patientContext, "ASSIGNEDTASKSACTON");
    }

    /**
     * This and canViewAssignedTaskList check the same security point, so they always agree.
     */
    public static boolean canViewAssignedTasks(PatientContext patientContext) {
        return hasSecurityPoint2(patientContext, "ASSIGNEDTASKS");
    }

    public static boolean canViewAssignedTaskList(PatientContext patientContext) {
        return hasSecurityPoint2(patientContext, "ASSIGNEDTASKS");
    }

    public static boolean canPersonalizeAssignedTaskTime(PatientContext patientContext) {
        return hasSecurityPoint2(patientContext, "ASSIGNEDTASKSPERSONALIZETIME");
    }

    /**
     * Unlike the checks built on hasSecurityPoint2, this one ignores proxy access and always
     * checks the user's own patient; a null context or user gives false.
     */
    public static boolean canPersonalizeAssignedTaskTimeDirect(PatientContext patientContext) {
        if (patientContext == null || patientContext.getUser() == null) {
            return false;
        }
        IPEPatient subject = patientContext.getUser().getPatient();
        return subject != null && subject.hasSecurityPoint("ASSIGNEDTASKSPERSONALIZETIME");
    }

    public static boolean canMarkHealthMaintenanceComplete(PatientContext patientContext) {
        return hasSecurityPoint2(patientContext, "HMMARKASCOMPLETE");
    }

    /**
     * Indicates whether we can show upcoming orders based on security.
     * @return true if the patient context has the right security point
     */
    public static boolean canViewUpcomingOrders(PatientContext patientContext) {
        return hasSecurityPoint2(patientContext, "UPCOMING_ORDERS");
    }

    public static boolean hasTaskTypeNotifications(PatientContext patientContext) {
        // A missing context or organization gives false rather than throwing.
        if(patientContext == null || patientContext.getOrganization() == null) {
            return false;
        }else{
            return patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MYC3_TASK_TYPE_NOTIFICATIONS);
        }
    }

    /**
     * Builds appointment time, time-zone and provider text for list rows and panels.
     */
    public static class AppointmentTextHelper {

        public static CharSequence getAppointmentTimeOnly(Context context, Appointment2 appointment) {
            Pair<String, String> textPair = getAppointmentTimeAndZone(context, appointment);
            // Returns the time alone only when no zone suffix is needed; otherwise null, so
            // callers must handle a missing value.
            if (textPair.second.length() == 0) {
                return textPair.first;
            } else {
                return null; // we can't show just time when there is a time zone
            }
        }

        public static String getAppointmentProviderName(PatientContext context, Appointment2 appointment) {
            // A single appointment, one with no components, names one provider; a panel, one with
            // components, uses its provider summary; a null appointment gives null.
            if (appointment != null && appointment.getComponentCount() == 0) {
                ContactInfo contact;
                if (appointment.getPrimaryProvider() != null && appointment.getPrimaryProvider().getName() != null) {
                    contact = appointment.getPrimaryProvider();
                } else if (isPanelAppointmentsEnabled(context)) {
                    contact = null;
                } else {
                    contact = appointment.getProvider();
                }

                return contact != null ? contact.getName() : null;
            } else {
                return appointment != null ? appointment.getProviderSummary() : null;
            }
        }

        public static boolean isPanelAppointmentsEnabled(PatientContext context) {
            return context != null && context.getOrganization() != null && context.getOrganization().isFeatureAvailable(SupportedFeature.PANEL_APPOINTMENTS);
        }

        /**
         * Returns time text and zone text as a pair; the zone text is empty unless a suffix is
         * needed, never null.
         */
        public static Pair<String, String> getAppointmentTimeAndZone(Context context, Appointment2 appointment) {
            String timeStr;
            String timeZoneStr = "";
            // The checks run in a fixed order: on-demand, then eVisit, then an unknown date or
            // time, and only after that a real clock time.
            if (appointment.isOnDemand()) {
                timeStr = context.getString(R.string.wp_futureappointment_time_ondemand);
            } else if (appointment.hasEVisit()) {
                String organization;
                IPEOrganization currentOrganization = ContextProvider.get().getContext().getOrganization();
                if (currentOrganization != null) {
                    organization = currentOrganization.getCustomString(context, IPEOrganization.OrganizationCustomString.EVisitName);
                } else {
                    organization = context.getString(R.string.wp_futureappointment_evisit_name);
                }

                timeStr = context.getString(R.string.wp_futureappointment_time_evisit, organization);
            } else if (appointment.isTimeTbd() || appointment.isDateTbd()) {
                timeStr = context.getString(R.string.wp_futureappointment_time_tbd);
            } else {
                Date time = appointment.getDateTime();
                TimeZone timeZone = appointment.getTimeZone();
                if (timeZone != null) {
                    // The time is formatted in the device zone when the appointment uses it,
                    // otherwise in the appointment's own zone.
                    TimeZone dateFormatterTimeZone = appointment.usesDeviceTimeZone() ? TimeZone.getDefault() : timeZone;
                    timeStr = DateUtil.dateToString(context, time, DateUtil.DateFormatType.TIME, dateFormatterTimeZone);

                    // A zone suffix is added only when the appointment's zone differs from the
                    // device zone, so local appointments show no suffix.
                    if (!TimeZone.getDefault().equals(timeZone)) {
                        timeZoneStr = TodoDisplayHelper.getZoneDisplayName(appointment, time);
                    }
                } else {
                    // Without an appointment zone, formatting uses DateUtil's default zone and no
                    // suffix is added.
                    timeStr = DateUtil.dateToString(context, time, DateUtil.DateFormatType.TIME);
                }
            }

            return new Pair<>(timeStr, timeZoneStr);
        }
    }

    public static class StringJoinHelper {

        /**
         * Joins in iteration order, with no separator before the first item or after the last; a
         * null or empty collection gives an empty string.
         */
        public static String joinWithSeparator(Collection<String> list, String separator) {
            if (list == null || list.isEmpty()) {
                return "";
            }

            // A null or whitespace-only separator becomes a single space: ["a", "b"] with "" gives
            // "a b", and a tab separator also becomes a space.
            if (StringUtils.isNullOrWhiteSpace(separator)) {
                separator = " ";
            }

            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String string: list) {
                if (first) {
                    first = false;
                } else {
                    sb.append(separator);
                }

                // A null element is appended as the text "null" by StringBuilder.
                sb.append(string);
            }
            return sb.toString();
        }
    }

    public static class MedicationTextHelper {

        /**
         * Gets the medication instructions, prepending with the Anticoagulation order text, if
         * applicable.
         */
        public static String getMedicationInstructions(Medication2 medication, Context context) {
            String instuctions = "";
            // A null medication or blank instructions give an empty string, never null.
            if (medication != null && !StringUtils.isNullOrWhiteSpace(medication.getInstructions())) {
                // Anticoagulation orders have their instructions placed inside the anticoag order
                // string; others are returned unchanged.
                if (medication.isAnticoagOrder()) {
                    instuctions = context.getString(R.string.wp_todo_meds_anticoag_order_instructions, medication.getInstructions());
                } else {
                    instuctions = medication.getInstructions();
                }
            }
            return instuctions;
        }

        /**
         * Returns a medication's display name based on Patient Friendly Name feature availability.
         * When PatientFriendlyName is available, the first friendly name is shown, prefixed as a
         * common or generic name where applicable. Otherwise, or if there is no such name, the
         * product name is shown, falling back to the medication name.
         *
         * @param medication from which to get name.
         * @return display name of medication
         */
        public static String getMedicationDisplayName(Medication2 medication, Context context, PatientContext patientContext) {
            String displayName = "";
            // The friendly name is tried only when the organization has the feature; getMedNameAt
            // gives null for an empty name list, and that falls through to the fallbacks below.
            if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_FRIENDLY_NAME)) {
                displayName = getMedNameAt(medication.getPatientFriendlyNames(), 0, context);
            }

            // A missing or blank friendly name falls back to the product name, and a blank product
            // name falls back to the medication name.
            if (StringUtils.isNullOrWhiteSpace(displayName)) {
                displayName = medication.getProductName();
                displayName = StringUtils.isNullOrWhiteSpace(displayName) ? medication.getName() : displayName;
            }

            return displayName;
        }

        /**
         * Returns the friendly name at the provided index, formatted as a common or generic name
         * according to its type. Other types return the plain name.
         * @param friendlyNames list of names
         * @param position index of the name to return
         * @return the formatted name, or null if the index is out of range
         */
        public static String getMedNameAt(ArrayList<FriendlyName> friendlyNames, int position, Context context) {
            String name = null;
            // A position at or beyond the list size gives null, so index 0 on an empty list gives
            // null.
            if (position < friendlyNames.size()) {
                FriendlyName friendlyName = friendlyNames.get(position);
                // Type "1" is wrapped in the common-name string and type "2" in the generic-name
                // string; any other type shows the bare name.
                if (friendlyName.getType().equals("1")) { //Common Name
                    name = context.getString(R.string.wp_todo_meds_common_name, friendlyName.getName());
                } else if (friendlyName.getType().equals("2")) { //Generic Name
                    name = context.getString(R.string.wp_todo_meds_generic_name, friendlyName.getName());
                } else {
                    name = friendlyName.getName();
                }
            }
            return name;
        }

        /**
         * Returns the medication secondary name, the second friendly name, when the Patient Friendly
         * Name feature is available for the organization.
         *
         * @param medication from which to get the secondary name.
         * @return the secondary medication name, or an empty string
         */
        public static String getMedicationSecondaryName(Medication2 medication, Context context, PatientContext patientContext) {
            String displayName = "";
            // Returns an empty string when the feature is off or an input is missing, and null
            // when the list holds fewer than two friendly names.
            if (medication != null && context != null && patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_FRIENDLY_NAME)) {
                displayName = getMedNameAt(medication.getPatientFriendlyNames(), 1, context);
            }
            return displayName;
        }
    }

    /**
     * Tints drawables, keeping the other layers of a layered drawable unchanged.
     */
    public static class DrawableTintHelper {

        /**
         * Tints a Drawable. If it is a LayerDrawable holding a layer with id
         * {@link R.id#wp_drawable_tintedlayer}, only that layer is tinted.
         *
         * @return returns the tinted drawable
         */
        public static Drawable tintDrawable(@NonNull Drawable drawable, @ColorInt int color) {
            LayerDrawable layerDrawable = null;
            if(drawable instanceof LayerDrawable) {
                LayerDrawable candidate = (LayerDrawable) drawable;
                // A layered drawable is tinted per layer only when it has more than one layer and
                // one carries the tinted-layer id; otherwise the whole drawable is tinted.
                if(candidate.getNumberOfLayers() > 1) {
                    Drawable tintedLayer = candidate.findDrawableByLayerId(R.id.wp_drawable_tintedlayer);
                    if(tintedLayer != null) { layerDrawable = candidate; drawable = tintedLayer; }
                }
            }

            // Wrapping lets DrawableCompat apply the tint on every API level; mutate gives this
            // drawable its own state, so the tint does not spread to other drawables loaded from
            // the same resource.
            Drawable tintedDrawable = DrawableCompat.wrap(drawable);
            tintedDrawable.mutate();
            DrawableCompat.setTint(tintedDrawable, color);

            if(layerDrawable != null) {
                // The tinted copy replaces the original layer, and the caller gets back the same
                // layer drawable it passed in.
                layerDrawable.setDrawableByLayerId(R.id.wp_drawable_tintedlayer, tintedDrawable);
                return layerDrawable;
            }
            return tintedDrawable;
        }
    }
}
