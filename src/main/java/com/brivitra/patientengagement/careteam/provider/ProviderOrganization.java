/*
 * Describes one organization a provider belongs to. It is read by Gson from JSON, parcelled, and
 * exposed through IOrganizationInfo, with null strings reported as empty. The no-argument
 * constructor builds an empty instance, which ProviderSummary returns when a provider has no
 * usable organization.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ProviderOrganization implements Parcelable, IOrganizationInfo {
    /**
     * parcelable creator for a ProviderOrganization
     */
    public static final Creator<ProviderOrganization> CREATOR = new Creator<ProviderOrganization>() {
        @Override
        public ProviderOrganization createFromParcel(Parcel in) {
            return new ProviderOrganization(in);
        }

        @Override
        public ProviderOrganization[] newArray(int size) {
            return new ProviderOrganization[size];
        }
    };

    @SerializedName("OrganizationID")
    @Nullable
    private final String organizationId;
    @SerializedName("IsExternal")
    private final boolean isExternal;
    @SerializedName("OrganizationName")
    @Nullable
    private final String organizationName;
    @SerializedName("LogoUrl")
    @Nullable
    private final String logoUrl;

    //Empty constructor used to return a suitable default ProviderOrganization when one is requested but not
    // available
    public ProviderOrganization() {
        organizationId = "";
        isExternal = false;
        organizationName = "";
        logoUrl = "";
    }

    /**
     * Reads in writeToParcel's order: id, the external flag as one byte, name, logo URL.
     */
    private ProviderOrganization(Parcel in) {
        organizationId = in.readString();
        isExternal = in.readByte() != 0;
        organizationName = in.readString();
        logoUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns fixed values: no refresh date, and 0 for both link status and link type, because
     * this class has no fields for them.
     */
    @Nullable
    @Override
    public Date getLastRefreshDate() {
        return null;
    }

    @Override
    public int getLinkStatus() {
        return 0;
    }

    @NonNull
    @Override
    public String getLogoUrl() {
        // Null becomes an empty string here and in the id and name getters. This keeps the
        // @NonNull contract for Gson-built instances whose JSON lacked the field.
        return logoUrl != null ? logoUrl : "";
    }

    @NonNull
    @Override
    public String getOrganizationID() {
        return organizationId != null ? organizationId : "";
    }

    @Override
    public int getOrganizationLinkType() {
        return 0;
    }

    @NonNull
    @Override
    public String getOrganizationName() {
        return organizationName != null ? organizationName : "";
    }

    @Override
    public boolean isExternal() {
        return isExternal;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor's read order.
        dest.writeString(organizationId);
        dest.writeByte((byte) (isExternal ? 1 : 0));
        dest.writeString(organizationName);
        dest.writeString(logoUrl);
    }
}
