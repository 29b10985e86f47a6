/*
 * Shows one reminder time slot: its name, icon, time, and a description that toggles between a
 * count of distinct active titles and the titles themselves. bind takes the slot's saved time,
 * shifts it from the notification time zone to the device zone, and fills the description from the
 * data source's active entries. A click on the description toggles it. Any other click opens the
 * time picker through the host listener, with this holder receiving the result, but only if times
 * can be personalized and no time zone save is running. The picked time is shifted back to the
 * notification zone, wrapped into one day and sent to the data source; a spinner replaces the time
 * until the row is bound again.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.TimeSlot;
import com.brivitra.patientengagement.todo.models.TimeZoneOption;
import com.brivitra.patientengagement.todo.reminders.NotificationGroupsDataFragment.NotificationGroupsDataSource;
import com.brivitra.patientengagement.todo.reminders.NotificationGroupsDisplayFragment.NotificationGroupsHostListener;
import com.brivitra.patientengagement.todo.shared.TimePickerDialog;
import com.brivitra.patientengagement.todo.shared.TimePickerDialog.TimePickerListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class ScheduleBucketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, TimePickerListener {
    /**
     * Used to wrap a converted time of day back into the range 0 to 86399 seconds.
     */
    private final int SECONDS_PER_DAY = 86400;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView descriptionView;
    private PatientContext patientContext;
    private ProgressBar loadingIcon;
    private ImageView iconView;
    private NotificationGroupsDataSource dataSource;
    private NotificationGroupsHostListener timeChangeListener;
    /**
     * Comma-separated distinct titles of the slot's active entries; slotCount is how many there
     * are.
     */
    private String countText;
    private TimeSlot timeSlot;
    private int slotCount;
    /**
     * false shows the count sentence, true shows the titles.
     */
    private boolean showingDescription;

    public ScheduleBucketViewHolder(View itemView, NotificationGroupsDataSource dataSource, NotificationGroupsHostListener timeChangeListener, PatientContext patientContext) {
        super(itemView);
        this.nameView = itemView.findViewById(R.id.wp_reminder_schedule_bucket_name);
        this.timeView = itemView.findViewById(R.id.wp_reminder_schedule_bucket_time);
        this.descriptionView = itemView.findViewById(R.id.wp_reminder_schedule_bucket_description);
        this.loadingIcon = itemView.findViewById(R.id.wp_reminder_schedule_bucket_loading_icon);
        this.iconView = itemView.findViewById(R.id.wp_reminder_schedule_bucket_icon);
        // Both the row and the description take clicks; onClick tells them apart by view id.
        itemView.setOnClickListener(this);
        descriptionView.setOnClickListener(this);
        this.dataSource = dataSource;
        this.timeChangeListener = timeChangeListener;
        this.slotCount = 0;
        this.countText = "";
        this.showingDescription = false;
        this.patientContext = patientContext;
    }

    private Context getContext() {
        return itemView.getContext();
    }

    /**
     * Adds the device zone's offset and subtracts the notification zone's, both in milliseconds
     * since they are added to getTime. For example, 08:00 saved with the notification zone at
     * UTC+1 and the device at UTC−5 gives 08:00 − 5h − 1h = 02:00.
     */
    private Date computeLocalTime(TimeSlot timeSlot) {
        Date savedTime = getSlotTime(timeSlot);
        TimeZoneOption notificationTimeZone = new TimeZoneOption(dataSource.getTimeZoneSettings().getNotificationTimeZoneTitle());
        TimeZoneOption deviceTimeZoneOption = new TimeZoneOption(TimeZone.getDefault().getID());

        return new Date(savedTime.getTime() + deviceTimeZoneOption.getOffset() - notificationTimeZone.getOffset());
    }

    /**
     * Flips between titles and count, sets the new text and announces it to accessibility
     * services.
     */
    private void toggleDescription() {
        showingDescription = !showingDescription;
        descriptionView.setText(describeBucket());
        descriptionView.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        descriptionView.announceForAccessibility(descriptionView.getText());
    }

    /**
     * The plural form is picked by slotCount, which is also formatted into it, e.g. 3 picks the
     * form for three and inserts "3".
     */
    private String describeBucket() {
        if (showingDescription) {
            return countText;
        } else {
            return String.format(
                    getContext().getResources().getQuantityString(R.plurals.wp_todo_personalize_schedule_bucket_description, slotCount),
                    String.valueOf(slotCount)
            );
        }
    }

    /**
     * A personalized time takes precedence; otherwise the slot's default time is used.
     */
    private Date getSlotTime(TimeSlot timeSlot) {
        Date time = timeSlot.getPersonalizedTime();
        if (time == null) {
            time = timeSlot.getDefaultTime();
        }
        return time;
    }

    /**
     * A slot number matching none of the five times of day leaves the icon the recycled view last
     * had.
     */
    private void bindIcon() {
        if (timeSlot.getNumber() == TimeSlot.TimeOfDay.MORNING.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_morning);
        } else if (timeSlot.getNumber() == TimeSlot.TimeOfDay.MIDDAY.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_midday);
        } else if (timeSlot.getNumber() == TimeSlot.TimeOfDay.EVENING.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_evening);
        } else  if (timeSlot.getNumber() == TimeSlot.TimeOfDay.BEDTIME.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_bedtime);
        } else if (timeSlot.getNumber() == TimeSlot.TimeOfDay.ANYTIME.getId()) {
            iconView.setImageResource(R.drawable.wp_icon_time_byendofday);
        }
    }

    public void bind(TimeSlot timeSlot) {
        IPETheme theme = null;
        // The theme may be null, in which case fixed black and grey colors are used below.
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null) {
            theme = ContextProvider.get().getContext().getOrganization().getTheme();
        }

        nameView.setText(TodoDisplayHelper.getReminderGroupName(timeSlot, getContext()));
        String timeTxt = new String();

        Date localTime = computeLocalTime(timeSlot);

        // Follows the device's 12- or 24-hour setting.
        if (DateFormat.is24HourFormat(getContext())) {
            timeTxt = TodoDisplayHelper.formatTime(localTime, true);
        } else {
            timeTxt = TodoDisplayHelper.formatTime(localTime, false);
        }
        timeView.setText(timeTxt);
        // The time takes the theme's tint only when it can be personalized.
        if (TodoDisplayHelper.canPersonalizeAssignedTaskTime(patientContext) && theme != null) {
            timeView.setTextColor(theme.getTintColor());
        } else {
            timeView.setTextColor(getContext().getResources().getColor(R.color.wp_Black));
        }
        this.timeSlot = timeSlot;
        // The text and count are cleared on each bind so a reused row collects its own titles.
        countText = "";
        slotCount = 0;
        if (dataSource != null) {
            // Titles are collected only while countText is empty, which holds on every bind.
            if (countText.equals("")) {
                // The key is the slot number as a decimal string, the same form indexReminders
                // uses. Titles go through a HashSet, so two orders with the same title count once,
                // and the joined order follows the set rather than the order list.
                List<BindOptions.OrderDetail> orders = dataSource.getActiveEntries(Long.toString(this.timeSlot.getNumber()));
                HashSet<String> titles = new HashSet<>();
                for (BindOptions.OrderDetail order : orders) {
                    String title = TodoDisplayHelper.getOrderTitle(order, getContext(), patientContext);
                    titles.add(title);
                }
                slotCount = titles.size();
                countText = TodoDisplayHelper.StringJoinHelper.joinWithSeparator(titles, ", ");
            }
        }

        // Every bind starts on the count view, whatever the row showed before it was reused.
        showingDescription = false;
        descriptionView.setText(describeBucket());
        if (slotCount > 0 && theme != null) {
            descriptionView.setTextColor(theme.getTintColor());
        } else {
            descriptionView.setTextColor(getContext().getResources().getColor(R.color.wp_Grey));
        }

        // Hides the spinner that onTimeSelected shows, so binding again after a save ends the
        // loading state.
        loadingIcon.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.VISIBLE);
        bindIcon();
    }

    @Override
    public void onTimeSelectionChanged(boolean timeClosed) {
        // No-op
    }

    @Override
    public boolean onTimeSelected(TimePickerDialog adapterView, int hours, int minutes) {
        // Negative hours or minutes are refused with false and nothing is saved.
        if (hours < 0 || minutes < 0) {
            return false;
        }

        TimeZoneOption notificationTimeZone = new TimeZoneOption(dataSource.getTimeZoneSettings().getNotificationTimeZoneTitle());
        // The reverse of computeLocalTime, in seconds, using the device zone's offset now. With
        // the device at UTC−5 and notification at UTC+1, offset is −21600, so picking 02:00 gives
        // 7200 + 21600 = 28800, i.e. 08:00.
        int offset = (TodoDisplayHelper.nowInDeviceZone().getOffset() - notificationTimeZone.getOffset()) / 1000;
        int totalSeconds = hours * 3600 + minutes * 60 - offset;

        // One wrap each way keeps the result within a day; e.g. picking 23:00 with offset −21600
        // gives 104400, which becomes 18000 (05:00).
        if (totalSeconds < 0) {
            totalSeconds += SECONDS_PER_DAY;
        }

        if (totalSeconds >= SECONDS_PER_DAY) {
            totalSeconds -= SECONDS_PER_DAY;
        }

        // The spinner replaces the time until the row is bound again.
        loadingIcon.setVisibility(View.VISIBLE);

        timeView.setVisibility(View.INVISIBLE);

        if (dataSource != null)
            dataSource.updateTime(Long.toString(timeSlot.getNumber()), totalSeconds);
        return true;
    }

    @Override
    public void onClick(View view) {
        // With no titles, a click on the description is not a toggle and falls through to the
        // picker check.
        if (view.getId() == descriptionView.getId() && slotCount > 0) {
            toggleDescription();
        } else if (
            TodoDisplayHelper.canPersonalizeAssignedTaskTime(patientContext)
            && !dataSource.isTimeZoneChanged()
        ) {
            Calendar cal = Calendar.getInstance();
            // Reads hour and minute from the already shifted value in GMT, so no further zone
            // offset is applied.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.setTime(computeLocalTime(timeSlot));

            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);

            if (timeChangeListener != null) {
                // Without a listener the picker is not shown.
                timeChangeListener.showTimePicker(hour, min, this);
            }
        }
    }
}
