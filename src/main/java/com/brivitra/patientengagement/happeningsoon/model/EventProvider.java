/*
 * Gson model for a provider that implements the image data source interface, so image loading can
 * read its photo URL, blob flag, trimmed id and organization. The organization is the first entry
 * of orgInfo. A new default ProviderOrganization is used instead when the list is null, empty or
 * starts with null.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class EventProvider implements IProviderImageDataSource {

    @SerializedName("orgInfo") private ArrayList<ProviderOrganization> organizations;
    @SerializedName("Name") private String name;
    @SerializedName("PhotoURL") private String photoURL;
    @SerializedName("HasPhotoOnBlob") private Boolean hasPhotoOnBlob;
    @SerializedName("ProviderID") private String providerID;

    public String getName() {
        return name;
    }

    @NonNull
    public ProviderOrganization getPrimaryOrganization() {
        // The fallback builds a new object on each call, so this method never returns null.
        return (organizations==null || organizations.size()<=0 || organizations.get(0)==null) ? new ProviderOrganization() : organizations.get(0);
    }


    @Override
    @NonNull
    public String getImageURL() {
        return photoURL;
    }

    @Override
    @NonNull
    public IOrganizationInfo getOrganization() {
        return this.getPrimaryOrganization();
    }

    @Override
    @NonNull
    public String getProviderID() {
        // Trimming makes ids that differ only by surrounding whitespace equal, which
        // EventInstructions.getUniqueProviders relies on.
        return providerID.trim();
    }

    @Override
    public boolean hasImageOnBlob() {
        return hasPhotoOnBlob;
    }

    /**
     * The field initializers supply empty strings, link status 0 and not external. The refresh
     * date is always null and the link type is always 0.
     */
    private class ProviderOrganization implements IOrganizationInfo {

        @SerializedName("OrganizationName") private String organizationName = "";
        @SerializedName("LogoUrl") private String logoURL = "";
        @SerializedName("LinkStatus") private int linkStatus = 0;
        @SerializedName("IsExternal") private Boolean isExternal = false;
        @SerializedName("OrganizationID") private String organizationID = "";

        @Override
        public Date getLastRefreshDate() {
            return null;
        }

        @Override
        public int getLinkStatus() {
            return linkStatus;
        }

        @Override
        public String getLogoUrl() {
            return logoURL;
        }

        @NonNull
        @Override
        public String getOrganizationID() {
            return organizationID;
        }

        @Override
        public int getOrganizationLinkType() {
            return 0;
        }

        @Override
        public String getOrganizationName() {
            return organizationName;
        }

        @Override
        public boolean isExternal() {
            return isExternal;
        }
    }

}
