/*
 * Holds the header image names and suffix of a questionnaire task, read from JSON and passed
 * between screens as a Parcelable.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Extra display data of a questionnaire task: the header image names to pick from and their
 * suffix.
 */
public class TaskExtras implements Parcelable {

    @SerializedName("ImageNames")
    private List<String> imageNames = new ArrayList<>();

    @SerializedName("ImageSuffix")
    private String imageSuffix;

    public TaskExtras() {
    }

    protected TaskExtras(Parcel in) {
        // readStringList fills the existing list, which is why imageNames is initialized at its
        // declaration; the field initializer runs before this constructor body.
        in.readStringList(imageNames);
        imageSuffix = in.readString();
    }

    public List<String> getImageNames() {
        return imageNames;
    }

    public String getImageSuffix() {
        return imageSuffix;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list is written before the suffix, matching the read order in the parcel
        // constructor.
        dest.writeStringList(imageNames);
        dest.writeString(imageSuffix);
    }

    public static final Creator<TaskExtras> CREATOR = new Creator<TaskExtras>() {
        @Override
        public TaskExtras createFromParcel(Parcel in) {
            return new TaskExtras(in);
        }

        @Override
        public TaskExtras[] newArray(int size) {
            return new TaskExtras[size];
        }
    };
}
