package com.brivitra.patientengagement.core.images;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;

/**
 * An image that we can cache via the {@link ImageLoader}, and may or may not be a provider photo
 * that exists on blob.
 */
public interface IProviderImageDataSource extends ICacheableImageDataSource {

    /**
     * Returns true if the image exists on blob storage.
     * @return true if there is a blob image, otherwise false
     */
    boolean hasImageOnBlob();

    /**
     * Returns the provider id of the image on blob.
     * @return the provider id of the image on blob
     */
    @NonNull
    String getProviderID();

    /**
     * Returns the organization associated with this image.
     * @return the organization.
     */
    @NonNull
    IOrganizationInfo getOrganization();
}
