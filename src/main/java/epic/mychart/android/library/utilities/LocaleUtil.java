/*
 * Holds three process-wide locales in static fields. The device locale is read from resources in
 * initialize. The language and formatter locales are then derived in computeLocales from the
 * host's overrides, which come from MyChartManager. The setters recompute these locales before
 * pushing the language locale into a Resources configuration. The getters only read the cached
 * fields. Until initialize or a setter runs, all three locales are the JVM default.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The library's language and formatting locales. The language locale is the host's override
 * (WPAPIMyChartLibrary.setLanguageLocaleOverride) or the device's locale; the formatter locale is
 * the host's formatter override or the language locale.
 */
public final class LocaleUtil
{
    /**
     * Starts as the JVM default, so the getters return a usable locale even before initialize.
     */
    private static Locale sDeviceLocale = Locale.getDefault();
    private static Locale sLanguageLocale = Locale.getDefault();
    private static Locale sFormatterLocale = Locale.getDefault();

    private LocaleUtil() {
    }

    /**
     * Reads the device's locale and applies the overrides.
     * @param resources The app's resources.
     * @param applyToResources True to also set the language locale into the resources.
     */
    public static void initialize(Resources resources, boolean applyToResources) {
        LocaleList locales = resources.getConfiguration().getLocales();
        // An empty locale list falls back to the JVM default rather than failing on get(0).
        sDeviceLocale = locales.isEmpty() ? Locale.getDefault() : locales.get(0);
        computeLocales();
        if (applyToResources) {
            applyToResources(resources, sLanguageLocale);
        }
    }

    /**
     * The order matters: the formatter falls back to the language locale, so the language locale
     * must be set first. For example, with no overrides and a device locale of fr-CA, both locales
     * become fr-CA. With a language override of es-US and no formatter override, both become
     * es-US.
     */
    private static void computeLocales() {
        Locale languageOverride = null;
        Locale formatterOverride = null;
        // If MyChartManager cannot be reached, any exception leaves both overrides null, and the
        // device locale is used for everything.
        try {
            MyChartManager manager = MyChartManager.getMyChartManager();
            languageOverride = manager.getLanguageLocaleOverrideInternal();
            formatterOverride = manager.getFormatterLocaleOverrideInternal();
        } catch (Exception e) {
            // The library is not initialized: no overrides.
        }
        sLanguageLocale = languageOverride != null ? languageOverride : sDeviceLocale;
        sFormatterLocale = formatterOverride != null ? formatterOverride : sLanguageLocale;
    }

    @SuppressWarnings("deprecation")
    private static void applyToResources(Resources resources, Locale locale) {
        // The configuration is copied so that the live one is changed only through
        // updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // updateConfiguration is deprecated, which is why this method carries the SuppressWarnings
        // annotation.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Applies the current overrides to the context's resources.
     */
    public static void updateLocale(Context context) {
        computeLocales();
        applyToResources(context.getResources(), sLanguageLocale);
    }

    /**
     * Applies the language locale for the organization about to be logged into.
     */
    public static void applyServerLocale(WebServer server, Resources resources) {
        // Recomputes the locales from the current overrides and applies the language locale, in
        // the same way updateLocale does.
        computeLocales();
        applyToResources(resources, sLanguageLocale);
    }

    /**
     * Puts the device's own locale back into the resources.
     */
    public static void resetToDeviceLocale(Resources resources) {
        // Only the resources change here. sLanguageLocale keeps its value, so the getters still
        // report the language locale.
        applyToResources(resources, sDeviceLocale);
    }

    /** @return The language locale. */
    public static Locale getLanguageLocale() {
        return sLanguageLocale;
    }

    /** Same as {@link #getLanguageLocale()}. */
    public static Locale getLocale() {
        return sLanguageLocale;
    }

    /** Same as {@link #getLanguageLocale()}. */
    public static Locale getCurrentLocale() {
        return sLanguageLocale;
    }

    /** @return The locale dates, times and numbers are formatted in. */
    public static Locale getFormatterLocale() {
        return sFormatterLocale;
    }

    /** @return The language locale as a tag, for example "en-US", sent to the server. */
    public static String getLocaleString() {
        return sLanguageLocale.toLanguageTag();
    }

    /** @return The language locale's code, for example "en_US". */
    public static String getLocaleCode() {
        return sLanguageLocale.toString();
    }

    /** @return True if the host overrides the device's language. */
    public static boolean isCustomLocale() {
        // Compares the full locales. An override that equals the device locale therefore counts as
        // not custom.
        return !sLanguageLocale.equals(sDeviceLocale);
    }

    /** @return True if the language is Arabic. */
    public static boolean isArabicLocale() {
        // Only the language is checked, so ar-EG and ar-SA both return true.
        return "ar".equals(sLanguageLocale.getLanguage());
    }

    /** @return True if numbers are formatted for the United States. */
    public static boolean isUsLocale() {
        // This reads the formatter's country, not the language. A language of es with a formatter
        // of en-US still returns true.
        return "US".equals(sFormatterLocale.getCountry());
    }

    /** @return True if the formatting country uses imperial units (United States, Liberia, Myanmar). */
    public static boolean usesImperialUnits() {
        String country = sFormatterLocale.getCountry();
        return "US".equals(country) || "LR".equals(country) || "MM".equals(country);
    }

    /** @return The decimal separator of the formatter locale. */
    public static char getDecimalSeparator() {
        // The separator follows the formatter locale: '.' for en-US and ',' for de-DE.
        return DecimalFormatSymbols.getInstance(sFormatterLocale).getDecimalSeparator();
    }
}
