package epic.mychart.android.library.images;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * A reference to a person's image, such as a provider's photo, on an organization's server.
 */
public interface ImageReference extends ImageSource
{
    /**
     * Returns the organization whose server has the image. May be null for the user's own
     * organization.
     */
    OrganizationInfo getOrganization();

    /**
     * Returns the photo's URL as the server sent it, or null.
     */
    String getPhotoUrl();

    /**
     * Returns whether the server keeps the photo in its blob store, fetched by the provider's id.
     */
    boolean hasPhotoOnBlob();

    /**
     * Returns the id of the provider the photo shows.
     */
    String getProviderId();
}
