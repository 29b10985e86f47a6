/*
 * Supplies the rows of the reminder schedule list. Position 0 is a help-text header and positions
 * 1 through N are the N time slots from the data source. One more time zone settings row follows
 * when the organization supports time zone customization. Row contents are read from the data
 * source at bind time, so setDataSource must be called before rows are bound. Partial updates to
 * the time zone row travel as Payload objects that pair a PayloadType with a value.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.TimeSlot;
import com.brivitra.patientengagement.todo.models.TimeZoneSettings;
import com.brivitra.patientengagement.todo.reminders.NotificationGroupsDataFragment.NotificationGroupsDataSource;
import com.brivitra.patientengagement.todo.reminders.NotificationGroupsDisplayFragment.NotificationGroupsHostListener;

import java.util.ArrayList;
import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private boolean timeZoneSupported;
    /**
     * Passed to the time zone row on a full bind; later changes are pushed with an
     * AlertWhenTimeZoneDifferDidChange payload.
     */
    public boolean alertWhenTimeZoneDiffers;
    private NotificationGroupsHostListener timeChangeListener;
    private NotificationGroupsDataSource dataSource;
    private PatientContext patientContext;
    private Fragment fragment;

    public ScheduleAdapter(PatientContext patientContext, Fragment fragment) {
        this.patientContext = patientContext;
        this.fragment = fragment;
        // Read once from the organization; getItemCount uses it to decide whether the time zone
        // row exists.
        timeZoneSupported = patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
    }

    /**
     * If the patient can personalize assigned task times, a proxy gets the text with the patient's
     * nickname formatted in and anyone else gets the plain text. Otherwise the on/off text is
     * shown.
     */
    private void bindHeader(RecyclerView.ViewHolder holder) {
        String helpText;
        if (TodoDisplayHelper.canPersonalizeAssignedTaskTime(patientContext)) {
            if (patientContext.isPatientProxy()) {
                helpText = String.format(fragment.getContext().getString(R.string.wp_todo_personalize_schedule_helptext_patient),
                        patientContext.getPatient().getNickname());
            } else {
                helpText = fragment.getContext().getString(R.string.wp_todo_personalize_schedule_helptext);
            }
        } else {
            helpText = fragment.getContext().getString(R.string.wp_todo_personalize_onoff_no_security);
        }
        ((HeaderViewHolder) holder).setHeaderText(helpText);
    }

    /**
     * Index of the last row, which is the time zone row when that row is supported.
     */
    public int getLastPosition() {
        return getItemCount() - 1;
    }

    /**
     * Maps a bucket number given as a string to its adapter position, one past its slot index
     * because of the header. For example, slots numbered [1, 2, 4] with id "4" give 3. Returns -1
     * when no slot matches or there is no data source; Long.valueOf throws NumberFormatException
     * for a non-numeric id.
     */
    public int findPositionForSlot(String id) {
        if (dataSource != null) {
            long number = Long.valueOf(id);
            List<TimeSlot> slots = dataSource.getSlots();
            for (int i = 0; i < slots.size(); ++i) {
                if (slots.get(i).getNumber() == number) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /**
     * The value is a Boolean for AlertWhenTimeZoneDifferDidChange, a String zone for
     * NotificationTimeZoneDidChange, and ignored for NotificationTimeZoneIsChanging.
     */
    public enum PayloadType {
        AlertWhenTimeZoneDifferDidChange,
        NotificationTimeZoneIsChanging,
        NotificationTimeZoneDidChange
    }

    public Payload createPayload(PayloadType type, Object value) {
        return new Payload(type, value);
    }

    /**
     * An inner class, so each instance holds a reference to the adapter that created it.
     */
    public class Payload {
        private PayloadType type;
        private Object value;

        public Payload(PayloadType type, Object value) {
            this.type = type;
            this.value = value;
        }

        public PayloadType getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * The int values are what getItemViewType returns and what onCreateViewHolder compares
     * against.
     */
    private enum ViewType {
        Header(1),
        ScheduleList(2),
        TimeZoneSection(3);

        private int value;

        ViewType(int value) {
            this.value = value;
        }
    }

    public void setDataSource(NotificationGroupsDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setTimeChangeListener(NotificationGroupsHostListener timeChangeListener) {
        this.timeChangeListener = timeChangeListener;
    }

    /**
     * Returns the adapter positions of the slot rows, 1 to N; the pre-increment inside add
     * advances the loop, e.g. 3 slots give [1, 2, 3]. Requires a data source.
     */
    public List<Integer> getScheduleIndices() {
        List<Integer> result = new ArrayList<>();
        int size = dataSource.getSlots().size();
        for (int i = 0; i < size;) {
            result.add(++i);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        int count = 0;

        if (dataSource != null) {
            count += dataSource.getSlots().size() + 1; // +1 for the header
        }

        // The time zone row is counted even when no data source is set.
        if (timeZoneSupported) {
            count += 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int val = ViewType.ScheduleList.value;
        if (position == 0) {
            val = ViewType.Header.value;
        } else if (position > dataSource.getSlots().size()) {
            val = ViewType.TimeZoneSection.value;
        }
        return val;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Without a data source nothing is bound.
        if (dataSource != null) {
            if (position == 0) {
                bindHeader(holder);
            } else if (position > dataSource.getSlots().size()) {
                TimeZoneSettings settings = dataSource.getTimeZoneSettings();
                TimeZoneSettingsViewHolder vh = (TimeZoneSettingsViewHolder) holder;
                vh.bind(settings, alertWhenTimeZoneDiffers);
            } else {
                // Minus one skips the header, so position 1 binds the first slot.
                TimeSlot slot = dataSource.getSlots().get(position - 1);
                ScheduleBucketViewHolder vh = (ScheduleBucketViewHolder) holder;
                vh.bind(slot);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // With payloads, only the time zone row is updated and payloads for other positions
            // are ignored. Each payload must be a Payload, or the cast throws.
            if (position > dataSource.getSlots().size()) {
                for (Object payload : payloads) {
                    Payload p = (Payload)payload;
                    if (p.getType() == PayloadType.AlertWhenTimeZoneDifferDidChange) {
                        ((TimeZoneSettingsViewHolder) holder).setAlertWhenTimeZoneDiffers((Boolean)p.getValue());
                    } else if (p.getType() == PayloadType.NotificationTimeZoneDidChange) {
                        ((TimeZoneSettingsViewHolder) holder).setNotificationTimeZone((String)p.getValue());
                    } else if (p.getType() == PayloadType.NotificationTimeZoneIsChanging) {
                        ((TimeZoneSettingsViewHolder) holder).showTimeZoneChanging();
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type gets its own layout; an unknown type returns null.
        if (viewType == ViewType.Header.value) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_cpn_manage_reminders_header_fragment, parent, false);
            return new HeaderViewHolder(headerView);
        } else if (viewType == ViewType.ScheduleList.value) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_cpn_manage_reminders_group_cell, parent, false);
            return new ScheduleBucketViewHolder(view, dataSource, timeChangeListener, patientContext);
        } else if (viewType == ViewType.TimeZoneSection.value) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_cpn_time_zone_settings_fragment, parent, false);
            return new TimeZoneSettingsViewHolder(view, dataSource, patientContext);
        }

        return null;
    }
}
