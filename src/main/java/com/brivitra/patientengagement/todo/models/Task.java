package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Task implements  Parcelable {

    @SerializedName("TaskID")
    private String taskId;

    @SerializedName("DocType")
    private Category category;

    @SerializedName("Title")
    private String title;

    @SerializedName("TaskDescription")
    private String description;

    @SerializedName("FrequencyID")
    private String frequencyId;

    @SerializedName("FrequencyDescription")
    private String frequencyDescription;

    @SerializedName("Medication")
    private Medication2 medication;

    @SerializedName("EducationPoint")
    private EducationPoint educationPoint;

    @SerializedName("QuestionnaireSeries")
    private TaskExtras questionnaireSeries;

    /**
     * Boxed but defaulted to false. The parcel helpers unbox it, so a null value would throw
     * NullPointerException there.
     */
    @SerializedName("IsFlowsheetThresholdTask")
    private Boolean isFlowsheetThresholdTask = false;

    /**
     * Initialized here, before any constructor body runs, so the Parcel constructor can fill these
     * lists with readTypedList.
     */
    @SerializedName("FlowsheetRows")
    private List<FlowsheetThreshold> flowsheetRows = new ArrayList<>();

    @SerializedName("TaskInstances")
    private List<TaskInstance> taskInstances = new ArrayList<>();

    @SerializedName("StartInstant")
    private Date startInstant;

    @SerializedName("Occurrences")
    private int occurrences = 0;

    /**
     * Not read from JSON. getTaskDetails builds it lazily, and it is then carried through the
     * parcel.
     */
    private TaskDetails details;

    public Task() {
    }

    public Task(Parcel in) {
        taskId = in.readString();
        category = in.readParcelable(Category.class.getClassLoader());
        title = in.readString();
        description = in.readString();
        frequencyId = in.readString();
        frequencyDescription = in.readString();
        medication = in.readParcelable(Medication2.class.getClassLoader());
        educationPoint = in.readParcelable(EducationPoint.class.getClassLoader());
        questionnaireSeries = in.readParcelable(TaskExtras.class.getClassLoader());
        // Must come after questionnaireSeries and before details to match the write order.
        readIsFlowsheetThreshold(in);
        details = in.readParcelable(TaskDetails.class.getClassLoader());

        in.readTypedList(flowsheetRows, FlowsheetThreshold.CREATOR);
        in.readTypedList(taskInstances, TaskInstance.CREATOR);

        setStartInstant(TodoDisplayHelper.readDate(in));
        occurrences = in.readInt();
    }

    private void writeIsFlowsheetThreshold(Parcel dest){
        // Wraps the single flag in a one-element array, so it uses the same boolean-array encoding
        // as the other models.
        dest.writeBooleanArray(new boolean[] {
                isFlowsheetThresholdTask
        });
    }

    private void readIsFlowsheetThreshold(Parcel in){
        // The array length must be 1 to match the one-element array written by
        // writeIsFlowsheetThreshold.
        boolean[] val = new boolean[1];
        in.readBooleanArray(val);

        isFlowsheetThresholdTask = val[0];
    }

    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStartInstant(Date startInstant) {
        this.startInstant = startInstant;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<TaskInstance> getTaskInstances() {
        return taskInstances;
    }

    public TaskDetails getTaskDetails() {
        // Built once from the current field values, so setters called afterwards do not update the
        // cached details. A Task rebuilt from a parcel keeps any details that were built before it
        // was written.
        if (details == null) {
            details = new TaskDetails();

            details.setTaskId(taskId);
            details.setCategory(getCategory());
            // Fields map across under different names: title becomes the description, description
            // the subtitle, frequencyDescription the reference and frequencyId the note.
            details.setDescription(title);
            details.setSubtitle(description);
            details.setReference(frequencyDescription);
            details.setExtras(questionnaireSeries);
            details.setEducation(educationPoint);
            details.setAttachment(medication);
            details.setNote(frequencyId);
            details.setDone(isFlowsheetThresholdTask);
            details.setItems(flowsheetRows);
            details.setCreatedDate(startInstant);
            details.setSortOrder(occurrences);
        }

        return details;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TaskCategory getCategory() {
        // A task without a category is GENERIC, and so is any code that fromCategoryValue does not
        // recognize.
        if (category == null) {
            return TaskCategory.GENERIC;
        }

        return TaskCategory.fromCategoryValue(category.getValue());
    }

    public Date getStartInstant() {
        return startInstant;
    }

    public int getOccurrences() {
        return occurrences;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskId);
        dest.writeParcelable(category, flags);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(frequencyId);
        dest.writeString(frequencyDescription);
        dest.writeParcelable(medication, flags);
        dest.writeParcelable(educationPoint, flags);

        dest.writeParcelable(questionnaireSeries, flags);

        writeIsFlowsheetThreshold(dest);

        dest.writeParcelable(details, flags);

        dest.writeTypedList(flowsheetRows);
        dest.writeTypedList(taskInstances);
        TodoDisplayHelper.writeDate(dest, startInstant);
        dest.writeInt(occurrences);
    }

    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    public enum TaskCompletionStatus {
        INCOMPLETE(0),
        COMPLETED(1),
        SKIPPED(5),
        UNKNOWN(-1);

        private final long _val;

        TaskCompletionStatus(long val) {
            _val = val;
        }

        /**
         * A linear search by code: 5 gives SKIPPED, while 2 matches nothing and gives UNKNOWN.
         */
        public static TaskCompletionStatus fromLongValue(long val) {
            for (TaskCompletionStatus taskCompletionStatus : values()) {
                if (taskCompletionStatus.getLongValue() == val) {
                    return taskCompletionStatus;
                }
            }

            return UNKNOWN;
        }

        public long getLongValue() {
            return _val;
        }
    }

    public enum TaskCategory {
        MAR(1),
        FLOWSHEET(5),
        EDUCATION(6),
        QUESTIONNAIRE(22),
        GENERIC(0),
        OVERALL(-1);

        private final long _val;

        TaskCategory(long val) {
            _val = val;
        }

        /**
         * 22 gives QUESTIONNAIRE and -1 gives OVERALL. An unmatched code such as 7 falls back to
         * GENERIC rather than failing.
         */
        public static TaskCategory fromCategoryValue(long categoryValue) {
            for (TaskCategory taskCategory : TaskCategory.values()) {
                if (taskCategory.getLongValue() == categoryValue) {
                    return taskCategory;
                }
            }

            return TaskCategory.GENERIC;
         }

        public long getLongValue() {
            return _val;
        }
    }
}
