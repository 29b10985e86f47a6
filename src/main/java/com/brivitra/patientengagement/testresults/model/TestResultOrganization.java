/*
 * Describes the organization a test result came from, filled by Gson and carried as a Parcelable,
 * and exposes it through the shared organization info interface. The Parcel constructor reads
 * fields in the same order writeToParcel writes them. The external flag is stored as "TRUE" or
 * "FALSE" text, and the last refresh date as milliseconds, with -1 marking no date.
 * toPEOrganizationInfo copies these fields into the core organization model.
 */
package com.brivitra.patientengagement.testresults.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TestResultOrganization implements Parcelable, IOrganizationInfo {
    @SerializedName("OrganizationName")
    private final String organizationName;
    /**
     * Read by the adapter: when true, a result from this organization can be tapped even when
     * tapping is not enabled for every row.
     */
    @SerializedName("IsExternal")
    private final boolean external;
    @SerializedName("OrganizationID")
    private final String organizationId;
    @SerializedName("LogoUrl")
    private final String logoUrl;
    @SerializedName("OrganizationLinkType")
    private final int linkType;
    @SerializedName("LastRefreshDate")
    private final Date lastRefreshDate;

    public TestResultOrganization(Parcel in) {
        organizationName = in.readString();
        external = "TRUE".equals(in.readString());
        organizationId = in.readString();
        logoUrl = in.readString();
        linkType = in.readInt();

        // A value of -1 stands for a null date, as writeToParcel writes it; any other value, 0
        // included, becomes a Date.
        long tmpLastRefreshTime = in.readLong();
        lastRefreshDate = (tmpLastRefreshTime != -1 ? new Date(tmpLastRefreshTime) : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationName);
        dest.writeString((external ? "TRUE" : "FALSE"));
        dest.writeString(organizationId);
        dest.writeString(logoUrl);
        dest.writeInt(linkType);
        dest.writeLong(lastRefreshDate == null ? -1 : lastRefreshDate.getTime());
    }

    public static final Creator<TestResultOrganization> CREATOR = new Creator<TestResultOrganization>() {
        @Override
        public TestResultOrganization createFromParcel(Parcel in) {
            return new TestResultOrganization(in);
        }

        @Override
        public TestResultOrganization[] newArray(int size) {
            return new TestResultOrganization[size];
        }
    };

    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    @Override
    public boolean isExternal() {
        return external;
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @NonNull
    @Override
    public String getOrganizationID() {
        return organizationId;
    }

    @Override
    public int getLinkStatus() {
        // Always 0 because no link status is stored; toPEOrganizationInfo passes this constant on.
        return 0;
    }

    @Override
    public int getOrganizationLinkType() {
        return linkType;
    }

    @Override
    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }


    /**
     * Uses getLinkStatus, so the copy's link status is 0.
     */
    public PEOrganizationInfo toPEOrganizationInfo() {
        return new PEOrganizationInfo(organizationId, organizationName, logoUrl, getLinkStatus(), external, linkType, lastRefreshDate);
    }
}
