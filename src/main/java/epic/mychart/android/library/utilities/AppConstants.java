package epic.mychart.android.library.utilities;

/**
 * The library's version.
 */
public final class AppConstants
{
    /** The library's version, as sent in the user agent and error reports. */
    private static final String VERSION = "9.2.1";

    /**
     * The Base64 flags of the records and keys the library stores in its preferences: one line,
     * so a value is also usable as a preference key.
     */
    public static final int encodedConfigKey = android.util.Base64.NO_WRAP;

    private AppConstants() {
    }

    /** @return The library's version, for example "9.2.1". */
    public static String getVersion() {
        return VERSION;
    }

    /** Same as {@link #getVersion()}. */
    public static String getAppVersion() {
        return VERSION;
    }
}
