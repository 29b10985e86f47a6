/*
 * Base for provider entries: keeps the provider's organizations, id, name and photo data, and
 * exposes them as an IProviderImageDataSource with nulls turned into empty strings. Subclasses
 * extend its parcel layout, reading and writing this part first. Its copy constructor lets one
 * subclass be built from another.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

/**
 * Base object for a provider in a list
 */
public abstract class ProviderSummary implements Parcelable, IProviderImageDataSource {
    @SerializedName("orgInfo")
    @Nullable
    private final ProviderOrganization[] organizations;
    @SerializedName("ObjectID")
    @Nullable
    private final String providerId;
    @SerializedName("Name")
    @Nullable
    private final String name;
    @SerializedName("HasPhotoOnBlob")
    private final boolean hasPhotoOnBlob;
    @SerializedName("PhotoURL")
    @Nullable
    private final String photoUrl;

    ProviderSummary(Parcel in) {
        // Read order matches writeToParcel: organizations array, id, name, the photo flag as one
        // byte, photo URL.
        organizations = in.createTypedArray(ProviderOrganization.CREATOR);
        providerId = in.readString();
        name = in.readString();
        hasPhotoOnBlob = in.readByte() != 0;
        photoUrl = in.readString();
    }

    /**
     * Copies all the members of the source object
     * @param source The object to copy.
     */
    ProviderSummary(ProviderSummary source) {
        // Shares the organizations array with source rather than cloning it.
        organizations = source.organizations;
        providerId = source.providerId;
        name = source.name;
        hasPhotoOnBlob = source.hasPhotoOnBlob;
        photoUrl = source.photoUrl;
    }

    @NonNull
    public ProviderOrganization getPrimaryOrganization() {
        // The first element counts as primary when it is present and non-null. Otherwise a new
        // empty ProviderOrganization is built on each call, so callers never receive null.
        if (organizations != null && organizations.length > 0 && organizations[0] != null) {
            return organizations[0];
        }
        return new ProviderOrganization();
    }

    /**
     * @return a list of the provider's organizations objects.
     */
    @Nullable
    public ProviderOrganization[] getOrganizations() {
        return organizations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String getImageURL() {
        return photoUrl != null ? photoUrl : "";
    }

    /**
     *
     * @return the text name of the provider
     */
    @NonNull
    public String getName() {
        return name != null ? name : "";
    }

    @NonNull
    @Override
    public IOrganizationInfo getOrganization() {
        // Returns the same object as getPrimaryOrganization, typed as IOrganizationInfo for the
        // image data source.
        return getPrimaryOrganization();
    }

    /**
     * @return the provider's ID with surrounding whitespace trimmed, or an empty string if there is none.
     */
    @NonNull
    @Override
    public String getProviderID() {
        // Only the id is trimmed; the name and photo URL are returned as stored.
        return providerId != null ? providerId.trim() : "";
    }

    @Override
    public boolean hasImageOnBlob() {
        return hasPhotoOnBlob;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(organizations, flags);
        dest.writeString(providerId);
        dest.writeString(name);
        dest.writeByte((byte) (hasPhotoOnBlob ? 1 : 0));
        dest.writeString(photoUrl);
    }
}
