/*
 * Turns server-relative image paths into absolute URLs. buildImageUrl, and buildPhotoUrl through
 * it, join a path to the web-service base with exactly one slash between them.
 * buildProviderPhotoUrl assembles a blob-photo request from the interconnect base, the local user
 * index and query parameters.
 */
package epic.mychart.android.library.images;

import android.net.Uri;

import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * Builds the full URLs of images that the server names by a path relative to itself.
 */
public final class ImageUrlBuilder
{
    private ImageUrlBuilder()
    {
    }

    /**
     * Returns the full URL of an image such as a logo. A full URL is returned as it is; a path is
     * resolved against the server's web-service URL.
     *
     * @param url The URL or path. May be null.
     * @return The full URL, or null if there is no URL or no server.
     */
    public static String buildImageUrl(String url)
    {
        if (TextUtil.isEmpty(url))
        {
            return null;
        }

        // Anything in which Uri.parse finds a scheme is already absolute and comes back unchanged.
        // A bare path such as img/a.png has no scheme.
        Uri uri = Uri.parse(url);
        if (uri.getScheme() != null)
        {
            return url;
        }

        String base = MyChartManager.getUrlForWebServices();
        if (TextUtil.isEmpty(base))
        {
            return null;
        }

        // Exactly one slash joins the parts. Base x/ with /a.png drops one slash to give x/a.png,
        // base x with a.png inserts one, and the mixed cases concatenate directly.
        if (base.endsWith("/") && url.startsWith("/"))
        {
            return base + url.substring(1);
        }
        if (!base.endsWith("/") && !url.startsWith("/"))
        {
            return base + "/" + url;
        }
        return base + url;
    }

    /**
     * Returns the full URL of a person's photo that the server names by URL or path.
     *
     * @param photoUrl The URL or path. May be null.
     */
    public static String buildPhotoUrl(String photoUrl)
    {
        return buildImageUrl(photoUrl);
    }

    /**
     * Returns the URL of the photo the server keeps for a provider: the provider photo request of
     * the 2016 mobile services for the current patient, with the provider and organization as
     * parameters.
     *
     * @param providerId   The provider's id.
     * @param organization The provider's organization. May be null for the user's own.
     * @return The URL, or null if there is no provider id or no server.
     */
    public static String buildProviderPhotoUrl(String providerId, OrganizationInfo organization)
    {
        String base = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
        // Either an empty provider id or a missing interconnect base gives null rather than a
        // partial URL.
        if (TextUtil.isEmpty(providerId) || TextUtil.isEmpty(base))
        {
            return null;
        }

        // A suffix is appended to the base before parsing. The patient index and request path are
        // added as an already-encoded path, while the builder encodes the query values.
        Uri.Builder builder = Uri.parse(base + "_2016").buildUpon();
        builder.appendEncodedPath(SessionStore.getLocalUserIndex() + "/Shared/GetProviderBlobPhoto");
        builder.appendQueryParameter("SerID", providerId);
        // Without an organization only SerID is sent. With one, its id and external flag are added
        // as well.
        if (organization != null)
        {
            builder.appendQueryParameter("OrganizationID", organization.getId());
            builder.appendQueryParameter("IsExternal", String.valueOf(organization.getExternal()));
        }
        return builder.build().toString();
    }
}
