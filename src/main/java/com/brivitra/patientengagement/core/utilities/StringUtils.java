package com.brivitra.patientengagement.core.utilities;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to simplify checking for null and whitespace strings, which is commonly done on app data.
 */

public class StringUtils {

    /**
     * Created on first right-to-left use and then shared by every later call.
     */
    private static BidiFormatter _bidi;

    /**
     * Checks a charSequence for null strings.
     * @param charSequence Text to check fro nulls.
     * @return True if charSequence is null or whitespace.
     */
    public static boolean isNullOrWhiteSpace(CharSequence charSequence) {
        // String.trim only strips characters up to U+0020. Tabs and newlines count as whitespace,
        // but a string of U+00A0 non-breaking spaces does not.
        return charSequence == null || charSequence.toString().trim().isEmpty();
    }

    /**
     * This is simply string.equals. Though considered trivial, it is an easier-to-read solution and works for nulls, so we've included it.
     * @param string1 String 1.
     * @param string2 String 2.
     * @return True if strings are the same or both null.
     */
    public static boolean isEqual(String string1, String string2) {
        if (string1 == null) {
            return string2 == null;
        } else {
            return string1.equals(string2);
        }
    }

    /**
     * Turns the given string's first character into an uppercase character, and leaves the rest unchanged.
     * @param string String to capitalize.
     * @return Capitalized string.
     */
    public static String capitalized(String string) {
        // Null comes back as an empty string, never null.
        if (string == null) {
            return "";
        }
        switch (string.length()) {
            case 0:
                return "";
            case 1:
                return Character.toString(Character.toUpperCase(string.charAt(0)));
            default:
                // Only the first char is upper-cased and the rest is kept as is. Example: "hELLO"
                // becomes "HELLO", "hello world" becomes "Hello world".
                return Character.toUpperCase(string.charAt(0)) + string.substring(1);
        }
    }

    /**
     * Returns the string with RTL characters, if necessary.
     * @param context Contextual object to get resources and resolve object data.
     * @param string String to format
     * @return Correctly arranged string.
     */
    public static String getBidiString(Context context, String string){
        String result = string;
        // The direction comes from the wp_is_right_to_left resource boolean. When it is false or
        // there are no resources, the input is returned untouched. FIRSTSTRONG_LTR takes the
        // direction from the first strong character and falls back to left-to-right. The true
        // argument isolates the wrapped text so it does not reorder the text around it.
        if (context.getResources() != null && context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            if (_bidi == null) {
                _bidi = BidiFormatter.getInstance();
            }
            result = _bidi.unicodeWrap(string, TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR, true);
        }
        return result;
    }

    /**
     * Takes a formatted string with place holders like {@link Context#getString(int, Object...)} and arranges the parameters
     * depending on whether or not the app is represented in an RTL language.
     * @param context Contextual object to get resources and resolve string data.
     * @param resourceId Id string from resource bundle.
     * @param formatArgs Format arguments like in getString
     * @return Correctly arranged string.
     */
    public static String getBidiStringFromResources(@NonNull Context context, int resourceId, Object... formatArgs) {
        // Each String argument is wrapped on its own before formatting, so its direction cannot
        // reorder the template around it; the formatted whole is then wrapped again. Non-String
        // arguments such as numbers pass through unchanged. The wrapped values are written back
        // into formatArgs, so an array passed in explicitly is changed in place.
        if (context.getResources() != null && context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {

            if (formatArgs != null) {
                for (int i = 0; i < formatArgs.length; i++) {
                    if (formatArgs[i] instanceof String) {
                        formatArgs[i] = getBidiString(context, formatArgs[i].toString());
                    }
                }
            }

            return getBidiString(context, context.getString(resourceId, formatArgs));
        } else {
            return context.getString(resourceId, formatArgs);
        }
    }

    /**
     * Takes an organization custom string and its format values,
     * and then returns the string arranged correctly for LTR and RTL languages.
     * @param context Contextual object to get resources and resolve string data.
     * @param customString Custom string to resolve through the current organization.
     * @param formatValues Map of things to be replaced in string. The key must be the name of the value being replaced, and the value is the value to place there.
     * @return Correctly arranged string.
     */
    public static String getBidiStringFromCustomStrings(@NonNull Context context, IPEOrganization.OrganizationCustomString customString, Map<String, String> formatValues) {
        if (context.getResources() != null && context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {

            // The wrapped values go into a new map, so the caller's map is left as it was. A null
            // map becomes an empty one.
            Map<String, String> reorderedFormatValues = new HashMap<>();
            if (formatValues != null) {
                for (String key: formatValues.keySet()) {
                    reorderedFormatValues.put(key, getBidiString(context, formatValues.get(key)));
                }
            }

            return getBidiString(context, getCustomStringWithNullChecks(context, customString, reorderedFormatValues));
        } else {
            return getCustomStringWithNullChecks(context, customString, formatValues);
        }
    }

    private static String getCustomStringWithNullChecks(Context context, IPEOrganization.OrganizationCustomString customString, Map<String, String> formatValues) {
        // Gives an empty string when there is no session context or organization, for example
        // before an organization is chosen.
        if (ContextProvider.get() != null &&
                ContextProvider.get().getContext() != null &&
                ContextProvider.get().getContext().getOrganization() != null) {
            return ContextProvider.get().getContext().getOrganization().getCustomString(context, customString, formatValues);
        } else {
            return "";
        }
    }

    /**
     * Returns the quantity string with the RTL characters added, if necessary.
     * @param context Contextual object to get resources and resolve string data.
     * @param resourceId Id string from resource bundle.
     * @param quantity Amount of items to be represented in the string.
     * @param formatArgs Format arguments like in getString
     * @return Correctly arranged string depending on the quantity of items passed in.
     */
    public static String getBidiQuantityStringFromResources(@NonNull Context context, int resourceId, int quantity, Object... formatArgs) {
        // quantity only selects the plural form. If the text shows the number, it must also be
        // passed in formatArgs.
        if (context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            if (formatArgs != null) {
                for (int i = 0; i < formatArgs.length; i++) {
                    if (formatArgs[i] instanceof String) {
                        formatArgs[i] = getBidiString(context, formatArgs[i].toString());
                    }
                }
            }
            return getBidiString(context, context.getResources().getQuantityString(resourceId, quantity, formatArgs));
        }

        return context.getResources().getQuantityString(resourceId, quantity, formatArgs);
    }

    /**
     * Gets a string of two things divided by a slash.
     * @param numerator Top number in the fraction.
     * @param denominator Bottom number in the fraction.
     * @param <TNum> Type of top number.
     * @param <TDen> Type of bottom number.
     * @return A string in the format of a fraction.
     */
    public static <TNum, TDen> String getFractionString(TNum numerator, TDen denominator) {
        // Plain concatenation of any two values. Example: (3, 4) gives "3/4", and (3, null) gives
        // "3/null".
        return numerator + "/" + denominator;
    }

}
