/*
 * Null-tolerant string helpers for emptiness, case, equality, trimming, HTML-to-text, number
 * parsing and digit normalization, splitting a separated list, and plural strings with
 * direction-wrapped arguments. Most methods map null to "" or false rather than throwing, but
 * removeCarriageReturns, fromHtmlToText and capitalizeFirst hand null back unchanged. The aliases
 * such as isNullOrEmpty and toLowerCase forward to one implementation, so a change there affects
 * every caller of both names.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.BidiFormatter;
import android.text.Html;

import java.util.Locale;

/**
 * Null-safe text helpers.
 */
public final class TextUtil
{
    private TextUtil() {
    }

    /** @return True if the text is null or has no characters. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** @return True if the text is null or has no characters. */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Same as {@link #isEmpty(CharSequence)}. */
    public static boolean isNullOrEmpty(CharSequence text) {
        return isEmpty(text);
    }

    /** @return The text lower-cased in the root locale, or "" for null. */
    public static String toLowerSafe(String text) {
        // Locale.ROOT keeps the result the same on every device; under a Turkish default locale,
        // for example, "I" would not lower-case to "i".
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }

    /** Same as {@link #toLowerSafe(String)}. */
    public static String toLowerCase(String text) {
        return toLowerSafe(text);
    }

    /** @return The text upper-cased in the root locale, or "" for null. */
    public static String toUpperSafe(String text) {
        return text == null ? "" : text.toUpperCase(Locale.ROOT);
    }

    /** @return True if both are null or equal without case. */
    public static boolean equalsIgnoreCaseSafe(String a, String b) {
        // When a is null, only a null b matches; when a is set and b is null, equalsIgnoreCase
        // returns false.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** @return True if both are null or equal. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** @return "" for null, else the text. */
    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /** @return The trimmed text, or "" for null. */
    public static String trimToEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    /** @return The text with carriage returns removed, or null for null. */
    public static String removeCarriageReturns(String text) {
        return text == null ? null : text.replace("\r", "");
    }

    /** @return The plain text of HTML, or the input when it is empty. */
    public static String fromHtmlToText(String html) {
        if (isEmpty(html)) {
            return html;
        }
        // The result is trimmed because block tags such as paragraphs leave line breaks at the end
        // of the converted text.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /** @return The text with its first character upper-cased. */
    public static String capitalizeFirst(String text) {
        if (isEmpty(text)) {
            return text;
        }
        // The default locale is used here, unlike the root locale in toUpperSafe, so the first
        // letter follows the device's language rules.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** @return The number in the text, or the default when it is not one. */
    public static int parseIntOrDefault(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42; "4.2", "" and values beyond int
            // range such as "3000000000" throw and fall back to the default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return The trimmed text with digits of any script turned into ASCII digits; other
     * characters are kept.
     */
    public static String normalizeNumber(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (char c : text.trim().toCharArray()) {
            // Character.digit accepts decimal digits of any script, so ARABIC-INDIC DIGIT THREE
            // becomes 3 and is appended as '3'; letters and signs give -1 and are kept as they
            // are.
            int digit = Character.digit(c, 10);
            builder.append(digit >= 0 ? (char) ('0' + digit) : c);
        }
        return builder.toString();
    }

    /**
     * @param list Values joined by the separator, for example "a^b^c".
     * @param separator The separator.
     * @param value The value to find.
     * @param ignoreCase True to compare without case.
     * @return True if the list holds the value.
     */
    public static boolean containsSplitValue(String list, String separator, String value, boolean ignoreCase) {
        // An empty list or a null value never matches, even when the list has an empty item.
        if (isEmpty(list) || value == null) {
            return false;
        }
        // The separator is quoted because split takes a regular expression and characters like "^"
        // or "|" are special; "a^b^c" with "^" yields a, b and c. Trailing empty items are dropped
        // by String.split.
        for (String item : list.split(java.util.regex.Pattern.quote(separator))) {
            if (ignoreCase ? item.equalsIgnoreCase(value) : item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return A quantity string whose arguments are wrapped for the text direction of the
     * current locale, so numbers and names show correctly in right-to-left languages.
     */
    public static String getRtlSafeQuantityString(Context context, int pluralsId, int quantity, Object... args) {
        BidiFormatter formatter = BidiFormatter.getInstance();
        Object[] safeArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Only String arguments are wrapped; numbers pass through unchanged so numeric format
            // specifiers in the plural string still receive numbers.
            safeArgs[i] = args[i] instanceof String ? formatter.unicodeWrap((String) args[i]) : args[i];
        }
        return context.getResources().getQuantityString(pluralsId, quantity, safeArgs);
    }
}
