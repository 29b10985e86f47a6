/*
 * Carries one organization's paging state between server replies and, through Parcelable, across
 * Android component boundaries. Gson fills the three fields from the reply. The private Parcel
 * constructor and writeToParcel rebuild and flatten them in the same order, and CREATOR is how the
 * platform reaches that constructor.
 */
package com.brivitra.patientengagement.testresults.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Paging state of one organization's results: the link to its next page and whether all its
 * results are loaded. The server returns these in "nextLabMap" and they are sent back unchanged as
 * "nextLabMaps" to request the next page.
 */
public class LabMap implements Parcelable {
    @SerializedName("Organization")
    private final TestResultOrganization organization;
    @SerializedName("NextLink")
    private final String nextLink;
    @SerializedName("IsComplete")
    private final boolean complete;

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    private LabMap(Parcel in) {
        // The class loader is passed so that the nested organization's CREATOR can be found when
        // the parcel is read.
        organization = in.readParcelable(TestResultOrganization.class.getClassLoader());
        nextLink = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads back
        // as true.
        complete = in.readByte() != 0;
    }

    /**
     * The organization whose results this map pages through.
     */
    public TestResultOrganization getOrganization() {
        return organization;
    }

    /**
     * The link to the next page of this organization's results; empty when there is none.
     */
    public String getNextLink() {
        // A null link, whether missing from the reply or read back from a parcel, is turned into
        // an empty value, so callers need no null check.
        return nextLink == null ? "" : nextLink;
    }

    /**
     * True when every result of this organization has been loaded.
     */
    public boolean isComplete() {
        return complete;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor.
        dest.writeParcelable(organization, flags);
        dest.writeString(nextLink);
        dest.writeByte((byte) (complete ? 1 : 0));
    }

    public static final Creator<LabMap> CREATOR = new Creator<LabMap>() {
        @Override
        public LabMap createFromParcel(Parcel in) {
            return new LabMap(in);
        }

        @Override
        public LabMap[] newArray(int size) {
            return new LabMap[size];
        }
    };
}
