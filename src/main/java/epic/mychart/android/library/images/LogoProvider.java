package epic.mychart.android.library.images;

/**
 * Something that has a logo, such as an organization.
 */
public interface LogoProvider
{
    /**
     * Returns the logo's URL as the server gave it, which may be relative to the server.
     */
    String getLogoUrl();

    /**
     * Returns the full URL from which the logo is loaded.
     */
    String getLogoImageUrl();
}
