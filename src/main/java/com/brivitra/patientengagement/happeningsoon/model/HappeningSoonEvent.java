/*
 * Schedule entry parsed from JSON and passed between screens as a Parcelable, as in
 * EventDetailsFragment's arguments. Its display methods use TimeFormatter to turn type, start and
 * end instants and precision into an icon, title, subtitle, detail and footer. writeToParcel and
 * the parcel constructor must keep the same field order: id, name, start, end, precision, type. A
 * missing end instant is written as 0 and read back as null.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.contract.HappeningSoonItem;
import com.brivitra.patientengagement.happeningsoon.model2.TimeDisplayType;
import com.brivitra.patientengagement.happeningsoon.util.TimeFormatter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class HappeningSoonEvent implements Parcelable,
    HappeningSoonItem
{

    @SerializedName("DisplayName")
    private String displayName;
    @SerializedName("Precision")
    private TimeDisplayType precision;
    @SerializedName("StartInstant")
    private Date startInstant;
    @SerializedName("EndInstant")
    private Date endInstant;
    @SerializedName("EventId")
    private String eventId;
    @SerializedName("Type")
    private EventType type;


    /**
     * Reads the fields in the same order writeToParcel writes them. Changing one side without the
     * other shifts every later value.
     */
    private HappeningSoonEvent(Parcel parcel) {
        eventId = parcel.readString();
        displayName = parcel.readString();
        startInstant = new Date(parcel.readLong());
        endInstant = new Date(parcel.readLong());
        // if the read returns Jan 1, 1970, then we were'nt given an instant (see writeToParcel)
        if (endInstant.getTime() == 0) {
            endInstant = null;
        }
        // Both enums are stored by name with toString and restored with valueOf.
        precision = TimeDisplayType.valueOf(parcel.readString());
        type = EventType.valueOf(parcel.readString());
    }

    public static final Creator<HappeningSoonEvent> CREATOR = new Creator<HappeningSoonEvent>() {
        @Override
        public HappeningSoonEvent createFromParcel(Parcel parcel) {
            return new HappeningSoonEvent(parcel);
        }

        @Override
        public HappeningSoonEvent[] newArray(int size) {
            return new HappeningSoonEvent[size];
        }

    };

    public Drawable getIcon(@NonNull Context context) {
        int iconResId = 0;
        // Both appointment kinds share the schedule icon. Every EventType constant has a case.
        switch (type) {
            case APPOINTMENT:
            case HOV_APPOINTMENT:
                iconResId = R.drawable.event_schedule;
                break;
            case MEDICATION_ADMINISTRATION:
                iconResId = R.drawable.event_medication;
                break;
            case NURSING_TASK:
                iconResId = R.drawable.event_nursing;
                break;
            case SURGERY:
                iconResId = R.drawable.event_surgery;
                break;
            case USER_EVENT:
                iconResId = R.drawable.event_user;
                break;
        }
        if (iconResId > 0)
            return AppCompatResources.getDrawable(context, iconResId);
        else
            return null;
    }

        public String getEventId() { return eventId; }

        public String getDisplayName() { return displayName; }

        public String getTitle(@NonNull Context context) {
            // Medication events always use a fixed localized title instead of their display name.
            if (type == EventType.MEDICATION_ADMINISTRATION)
                return context.getString(R.string.wp_happening_soon_medications);
            else
                return getDisplayName();
        }

    public String getSubtitle(@NonNull Context context) {
        return TimeFormatter.getTimeDescription(startInstant, precision, context);
    }

    public Date getStartInstant() {
        return startInstant;
    }

    public String getDetail(@NonNull Context context)   {
        // A timespan is shown only when the end exists and is after the start. An end equal to or
        // before the start falls back to the start-only description.
        if (endInstant != null && endInstant.after(startInstant)) {
            return TimeFormatter.getTimespanDescription(startInstant, endInstant, precision, context);
        } else {
            return TimeFormatter.getTimeDescription(startInstant, precision, context);
        }
    }

    public Date getEndInstant() {
        return endInstant;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public EventType getType() { return type; }

    @Override
    public String getFooter(Context context) {
        return TimeFormatter.getDayLabel(startInstant, context);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(eventId);
        parcel.writeString(displayName);
        parcel.writeLong(startInstant.getTime());
        // 0 marks a missing end instant, and the parcel constructor turns it back into null.
        long instant = 0;
        if (endInstant != null)
            instant = endInstant.getTime();
        parcel.writeLong(instant);
        parcel.writeString(precision.toString());
        parcel.writeString(type.toString());
    }

}
