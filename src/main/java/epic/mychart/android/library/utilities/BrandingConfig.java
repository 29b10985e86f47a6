package epic.mychart.android.library.utilities;

import android.content.Context;

import epic.mychart.android.library.R;

/**
 * The branding build's configuration, read from the app's Branding_ resources: whether the
 * library is a pre-release (test) build, when such a build expires, and whether the app reports
 * the library's own app id.
 */
public final class BrandingConfig
{
    private BrandingConfig() {
    }

    private static Context context() {
        Context context = PreferenceStore.getContext();
        if (context == null) {
            throw new IllegalStateException("The MyChart library is not initialized");
        }
        return context;
    }

    /** @return True if this is a pre-release build, which warns on login and expires. */
    public static boolean isPreRelease() {
        return context().getResources().getBoolean(R.bool.Branding_PreRelease);
    }

    /** @return The date a pre-release build expires, in the server date format. */
    public static String getExpirationDate() {
        return context().getString(R.string.Branding_ExpirationDate);
    }

    /** @return The message shown when a pre-release build has expired. */
    public static String getExpirationMessage() {
        return context().getString(R.string.Branding_ExpirationMessage);
    }

    /** @return The warning shown on each login to a pre-release build. */
    public static String getPreReleaseWarning() {
        return context().getString(R.string.Branding_PreReleaseWarning);
    }

    /** @return True if the app reports the library's own app id instead of its package's. */
    public static boolean useVanillaAppId() {
        Context context = PreferenceStore.getContext();
        return context != null && context.getResources().getBoolean(R.bool.Branding_UseVanillaAppId);
    }
}
