/*
 * Reads the provider-photo setting from the stored session on every call and caches nothing.
 */
package epic.mychart.android.library.images;

import epic.mychart.android.library.utilities.SessionStore;

/**
 * Tells whether provider images are shown.
 */
public final class ImageSettings
{
    private ImageSettings()
    {
    }

    /**
     * Whether the server sends provider photos, so they are shown.
     */
    public static boolean isEnabled()
    {
        return SessionStore.hasProviderPhotos();
    }
}
