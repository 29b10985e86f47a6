package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskDetails implements Parcelable {

    /**
     * Android uses this creator to rebuild instances; it defers to the Parcel constructor, so any
     * change to the parcel layout lives there and in writeToParcel.
     */
    public static final Parcelable.Creator<TaskDetails> CREATOR = new Parcelable.Creator<TaskDetails>() {
        @Override
        public TaskDetails createFromParcel(Parcel source) {
            return new TaskDetails(source);
        }

        @Override
        public TaskDetails[] newArray(int size) {
            return new TaskDetails[size];
        }
    };

    private String taskId;

    private Task.TaskCategory category;

    private int sortOrder;

    private String description;

    private String subtitle;

    private TaskExtras extras;

    private String reference;

    private Medication2 attachment;

    private EducationPoint education;

    private String note;

    private Boolean done;

    /**
     * Starts as an empty list so that readTypedList in the Parcel constructor has a list to append
     * into; setItems can replace it, null included.
     */
    private List<FlowsheetThreshold> items = new ArrayList<>();

    private Date createdDate;


    public TaskDetails() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, category, four strings,
     * three parcelables, the typed list, the done flag, the date and the sort order. A reorder on
     * one side only would shift every later field.
     */
    public TaskDetails(Parcel in) {
        taskId = in.readString();
        // The category travels as a long; writeToParcel writes category.getLongValue(), and
        // fromCategoryValue maps it back.
        category = Task.TaskCategory.fromCategoryValue(in.readLong());
        description = in.readString();
        subtitle = in.readString();
        note = in.readString();
        reference = in.readString();
        attachment = in.readParcelable(Medication2.class.getClassLoader());
        education = in.readParcelable(EducationPoint.class.getClassLoader());
        extras = in.readParcelable(TaskExtras.class.getClassLoader());
        in.readTypedList(items, FlowsheetThreshold.CREATOR);
        // After a parcel round trip, done is never null; a null before writing comes back as
        // FALSE.
        readDoneFlag(in);
        createdDate = TodoDisplayHelper.readDate(in);
        sortOrder = in.readInt();
    }

    public String getTaskId() {
        return this.taskId;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setCategory(Task.TaskCategory category) {
        this.category = category;
    }

    public void setEducation(EducationPoint education) {
        this.education = education;
    }

    public void setAttachment(Medication2 attachment) {
        this.attachment = attachment;
    }

    public void setExtras(TaskExtras extras) {
        this.extras = extras;
    }

    public void setDone(Boolean done) {
        this.done = done;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setItems(List<FlowsheetThreshold> items) {
        this.items = items;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Returns the note field, the same value that setNote stores and that is parceled as the fifth
     * item.
     */
    public String getScheduleKey() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Task.TaskCategory getCategory() {
        return this.category;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Medication2 getMedication() {
        return attachment;
    }

    public EducationPoint getEducation() {
        return education;
    }

    /**
     * The id of the linked education point, or null when the task has none.
     */
    public String getEducationPoint() {
        return education != null ? education.getId() : null;
    }

    /**
     * True for flowsheet tasks, which record a value rather than being checked off.
     */
    public boolean isFlowsheet() {
        return category == Task.TaskCategory.FLOWSHEET;
    }

    public TaskExtras getExtras() {
        return extras;
    }

    /**
     * Reports the done flag, with null treated as false, so the Boolean returned here is never
     * null.
     */
    public Boolean isFlowsheetThreshold() {
        return done != null && done;
    }

    public List<FlowsheetThreshold> getFlowsheetRows() {
        return items;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        // Category must be set before parceling, because getLongValue is called on it directly.
        dest.writeLong(category.getLongValue());
        dest.writeString(description);
        dest.writeString(subtitle);
        dest.writeString(note);
        dest.writeString(reference);
        dest.writeParcelable(attachment, flags);
        dest.writeParcelable(education, flags);
        dest.writeParcelable(extras, flags);
        // Written as a typed list so that the constructor can rebuild it with
        // FlowsheetThreshold.CREATOR; a null list is written as the parcel's null marker.
        dest.writeTypedList(items);
        writeDoneFlag(dest);
        TodoDisplayHelper.writeDate(dest, createdDate);
        dest.writeInt(sortOrder);
    }

    private void writeDoneFlag(Parcel dest) {
        if (dest != null) {
            // Collapses the three-state Boolean into one primitive: both null and FALSE are
            // written as false.
            dest.writeBooleanArray(new boolean[]{done != null && done});
        }
    }

    private void readDoneFlag(Parcel in) {
        boolean[] result = new boolean[1];

        if (in != null) {
            // Reads the same one-element array that writeDoneFlag wrote; the array must be sized 1
            // to match it.
            in.readBooleanArray(result);
            done = result[0];
        }
    }

}
