/*
 * Holds completed and total counts for one content type, filled by Gson or built empty for a
 * category. It reports progress as a fraction, and carries the three ints across a Parcel in a
 * fixed order: content type, complete count, total count.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TaskProgress implements Parcelable {

    public static final Creator<TaskProgress> CREATOR = new Creator<TaskProgress>() {
        @Override
        public TaskProgress createFromParcel(Parcel source) {
            return new TaskProgress(source);
        }

        @Override
        public TaskProgress[] newArray(int size) {
            return new TaskProgress[size];
        }
    };

    @SerializedName("Total")
    private int totalCount = 0;

    @SerializedName("Complete")
    private int completeCount = 0;

    @SerializedName("ContentType")
    private int contentType;


    // Note: assumes content type, total, and completeCount will be filled in during deserialization.
    public TaskProgress() {
    }

    public TaskProgress(Parcel in)
    {
        // The field order must match writeToParcel exactly, since all three are plain ints and a
        // swap would go unnoticed.
        contentType = in.readInt();
        completeCount = in.readInt();
        totalCount = in.readInt();
    }

    public TaskProgress(Task.TaskCategory contentType)
    {
        // The category's long code is narrowed to an int for storage; getContentType maps it back
        // through fromCategoryValue.
        this.contentType = (int)contentType.getLongValue();
        this.completeCount = 0;
        this.totalCount = 0;
    }

    public Task.TaskCategory getContentType() {
        return Task.TaskCategory.fromCategoryValue(contentType);
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Example: three complete out of four total gives 0.75. With zero total, zero complete gives
     * 0, but any complete count gives NaN, so callers must check for NaN before display.
     */
    public float getProgressFraction() {
        float result = 0;

        if (totalCount == 0) {
            if (completeCount == 0)
            {
                result = 0;
            }
            else
            {
                result = Float.NaN; // Cannot calculate
            }
        } else {
            result = ((float) completeCount / (float) totalCount);
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contentType);
        dest.writeInt(completeCount);
        dest.writeInt(totalCount);
    }
}
