/*
 * Holds one problem as deserialized by Gson from the ID, Name, IsPrincipal, IsResolved and
 * HasEducationSource keys. It can travel in a Parcel and acts as a diagnoses inline-education
 * source keyed by its ID. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, so the two must change together.
 */
package com.brivitra.patientengagement.problemlist.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.google.gson.annotations.SerializedName;

public class ProblemItem implements Parcelable, IInlineEducationSource {

    @SerializedName("ID")
    private final String problemId;
    @SerializedName("Name")
    private final String name;
    @SerializedName("IsPrincipal")
    private final boolean principal;
    @SerializedName("IsResolved")
    private final boolean resolved;
    @SerializedName("HasEducationSource")
    private final boolean educationSource;

    /**
     * Booleans travel as single bytes, 1 for true and 0 for false; any nonzero byte reads back as
     * true.
     */
    private ProblemItem(Parcel source) {
        problemId = source.readString();
        name = source.readString();
        principal = source.readByte() != 0;
        resolved = source.readByte() != 0;
        educationSource = source.readByte() != 0;
    }

    /**
     * Get the name of the problem.
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the principal status of the problem.
     * @return Principal status
     */
    public boolean isPrincipal(){
        return principal;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(problemId);
        dest.writeString(name);
        dest.writeByte((byte) (principal ? 1 : 0));
        dest.writeByte((byte) (resolved ? 1 : 0));
        dest.writeByte((byte) (educationSource ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public InlineEducationType getInlineEducationContext() {
        // Every problem is presented to inline education as a diagnosis.
        return InlineEducationType.DIAGNOSES;
    }

    @NonNull
    @Override
    public String getInlineEducationContextID() {
        // The problem ID, taken directly from the ID field, identifies this problem to the
        // education lookup.
        return problemId;
    }

    @Override
    public boolean hasEducationSource(){
        return educationSource;
    }

    /**
     * Parcelable factory that rebuilds items through the private Parcel constructor.
     */
    public static final Creator<ProblemItem> CREATOR = new Creator<ProblemItem>() {
        @Override
        public ProblemItem createFromParcel(Parcel source) {
            return new ProblemItem(source);
        }

        @Override
        public ProblemItem[] newArray(int size) {
            return new ProblemItem[size];
        }
    };
}
