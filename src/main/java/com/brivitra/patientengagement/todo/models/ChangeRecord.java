/*
 * Gson fills the record's fields from a server reply, after which prepare must run to merge the
 * tasks-added and messages-sent lists into the changes list that getChanges and getChangesOfType
 * read. Parcelling writes only the serialized fields, and the Parcel constructor reruns prepare,
 * so the changes list is rebuilt rather than carried. The viewed state can be changed locally
 * through setViewed.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One change to the patient's care plan: when and why it was made, whether the patient has viewed
 * it, and the changes it holds (tasks added and messages sent).
 */
public class ChangeRecord implements Parcelable {

    @SerializedName("ChangeID")
    private String changeId;

    @SerializedName("ChangeDAT")
    private String changeDate;

    @SerializedName("ChangeInstant")
    private Date changeInstant;

    @SerializedName("ChangeReason")
    private String changeReasonText;

    @SerializedName("IsViewed")
    private boolean viewedByUser;

    @SerializedName("TasksAdded")
    private List<TasksAddedChange> tasksAdded = new ArrayList<>();

    @SerializedName("MessagesSent")
    private List<ScheduleEntry> messagesSent = new ArrayList<>();

    /**
     * Transient, so neither Gson nor the parcel carries it; it stays empty until prepare runs.
     */
    private transient List<Change> changes = new ArrayList<>();

    public ChangeRecord() {
    }

    protected ChangeRecord(Parcel in) {
        changeId = in.readString();
        changeDate = in.readString();
        long instant = in.readLong();
        // A value of -1 marks a null instant, as written by writeToParcel.
        changeInstant = instant != -1 ? new Date(instant) : null;
        changeReasonText = in.readString();
        viewedByUser = in.readInt() != 0;
        // readTypedList fills the lists made by the field initializers, which run before this
        // constructor body. The read order must match writeToParcel.
        in.readTypedList(tasksAdded, TasksAddedChange.CREATOR);
        in.readTypedList(messagesSent, ScheduleEntry.CREATOR);
        prepare();
    }

    /**
     * Collects the changes of every kind into one list, tasks added first. Called once the record
     * has been read from the server.
     */
    public void prepare() {
        changes = new ArrayList<>();
        // Either list can be null after deserialization, so each one is added only when present.
        if (tasksAdded != null) {
            changes.addAll(tasksAdded);
        }
        if (messagesSent != null) {
            changes.addAll(messagesSent);
        }
    }

    public String getChangeId() {
        return changeId;
    }

    public String getChangeDate() {
        return changeDate;
    }

    public Date getChangeInstant() {
        return changeInstant;
    }

    public String getChangeReasonText() {
        return changeReasonText;
    }

    public boolean isViewedByUser() {
        return viewedByUser;
    }

    public void setViewed(boolean viewed) {
        this.viewedByUser = viewed;
    }

    public List<Change> getChanges() {
        return changes;
    }

    /**
     * @return the changes that are of the given class, in record order.
     */
    public <T extends Change> List<T> getChangesOfType(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Change change : changes) {
            // isInstance also matches subclasses of the given type, so asking for Change returns
            // every change.
            if (type.isInstance(change)) {
                result.add(type.cast(change));
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(changeId);
        dest.writeString(changeDate);
        // A null instant is written as -1 so that a primitive long can carry it.
        dest.writeLong(changeInstant != null ? changeInstant.getTime() : -1);
        dest.writeString(changeReasonText);
        dest.writeInt(viewedByUser ? 1 : 0);
        dest.writeTypedList(tasksAdded);
        dest.writeTypedList(messagesSent);
    }

    public static final Creator<ChangeRecord> CREATOR = new Creator<ChangeRecord>() {
        @Override
        public ChangeRecord createFromParcel(Parcel in) {
            return new ChangeRecord(in);
        }

        @Override
        public ChangeRecord[] newArray(int size) {
            return new ChangeRecord[size];
        }
    };
}
