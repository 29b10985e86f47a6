package epic.mychart.android.library.utilities;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for text the library stores in its preferences (geofence records, viewed-item keys).
 */
public final class Base64Codec
{
    private Base64Codec() {
    }

    /**
     * @param text The text.
     * @param flags The android.util.Base64 flags, for example {@link AppConstants#encodedConfigKey}.
     * @return The Base64 form of the text's UTF-8 bytes.
     */
    public static String encode(String text, int flags) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), flags);
    }

    /**
     * @return The text whose Base64 form is given.
     * @throws IllegalArgumentException if the value is not Base64
     */
    public static String decode(String value) {
        return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
