/*
 * Binds the time zone settings to the row's switch and zone label and forwards the patient's
 * actions to the NotificationGroupsDataSource. The holder keeps only the zone title it last
 * showed, which it hands to the picker. Saving, and deciding whether a save is in flight, belong
 * to the data source. While isTimeZoneChanged reports a save, clicks open nothing and switch flips
 * become a refresh.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.TimeZoneOption;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.reminders.NotificationGroupsDataFragment.NotificationGroupsDataSource;

/**
 * The time zone row of the reminder schedule: the switch for alerts when the device zone differs
 * from the reminder zone, and the reminder zone, which opens the zone picker.
 */
public class TimeZoneSettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private final NotificationGroupsDataSource dataSource;
    private final PatientContext patientContext;
    private final CompoundButton alertToggle;
    private final View zoneRow;
    private final TextView zoneValue;
    private final ProgressBar loadingIcon;
    /**
     * The last title shown, passed to the picker so it can check the current zone; null until a
     * title is set.
     */
    private String notificationTimeZoneTitle;

    public TimeZoneSettingsViewHolder(View itemView, NotificationGroupsDataSource dataSource, PatientContext patientContext) {
        super(itemView);
        this.dataSource = dataSource;
        this.patientContext = patientContext;
        alertToggle = itemView.findViewById(R.id.wp_time_zone_settings_alert_toggle);
        zoneRow = itemView.findViewById(R.id.wp_time_zone_settings_zone_row);
        zoneValue = itemView.findViewById(R.id.wp_time_zone_settings_zone_value);
        loadingIcon = itemView.findViewById(R.id.wp_time_zone_settings_loading);
        zoneRow.setOnClickListener(this);
        alertToggle.setOnCheckedChangeListener(this);
    }

    /**
     * Shows the stored settings. The controls are enabled only once the schedule has loaded and
     * the patient may personalize task times.
     */
    public void bind(TimeZoneSettings settings, boolean loaded) {
        boolean editable = loaded && TodoDisplayHelper.canPersonalizeAssignedTaskTime(patientContext);
        alertToggle.setEnabled(editable);
        zoneRow.setEnabled(editable);
        // With null settings the previous values stay on screen and only the enabled state
        // changes.
        if (settings != null) {
            setAlertWhenTimeZoneDiffers(settings.isAlertWhenDiffers());
            setNotificationTimeZone(settings.getNotificationTimeZoneTitle());
        }
    }

    public void setAlertWhenTimeZoneDiffers(boolean alert) {
        // The listener is removed around setChecked so showing a stored value does not report a
        // change back to the data source.
        alertToggle.setOnCheckedChangeListener(null);
        alertToggle.setChecked(alert);
        alertToggle.setOnCheckedChangeListener(this);
    }

    /**
     * Shows the zone with the given title and ends the changing state.
     */
    public void setNotificationTimeZone(String title) {
        notificationTimeZoneTitle = title;
        // Swapping the spinner back to the label ends the state that showTimeZoneChanging started.
        loadingIcon.setVisibility(View.GONE);
        zoneValue.setVisibility(View.VISIBLE);
        // A null title shows an empty label.
        zoneValue.setText(title != null ? new TimeZoneOption(title).getDaylightName() : "");
    }

    /**
     * Shows that a new zone is being saved.
     */
    public void showTimeZoneChanging() {
        // INVISIBLE rather than GONE keeps the label's space, so the row does not shift while the
        // spinner shows.
        zoneValue.setVisibility(View.INVISIBLE);
        loadingIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // No second change while a save is in flight.
        if (v == zoneRow && !dataSource.isTimeZoneChanged()) {
            dataSource.showTimeZonePicker(notificationTimeZoneTitle);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (dataSource.isTimeZoneChanged()) {
            // A save is in flight: the switch goes back to the stored setting.
            dataSource.refreshSettings();
        } else {
            dataSource.updateAlertSetting(isChecked);
        }
    }
}
