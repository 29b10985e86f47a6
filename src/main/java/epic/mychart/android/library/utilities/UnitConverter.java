package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * A class designed to assist in unit conversions.
 */
public class UnitConverter {
    // STATIC METHODS

    /**
     * Format a temperature string for presentation.
     * The input is in Fahrenheit units and is returned in the user's preference.
     *
     * @param input The input string.
     * @return The input string, processed as needed for display.
     */
    public static String formatTemperature(String input) {
        // If we're just not getting a temperature, don't touch it
        if (StringUtils.isNullOrWhiteSpace(input)) {
            // Null or blank input is returned unchanged, with no unit.
            return input;
        }
        // Does this locale use imperial units?
        if (LocaleUtil.usesImperialUnits()) {
            // Assume temperature is Fahrenheit units
            return input + "\u02daF";
        } else {
            // Convert to Celsius
            double degsF = Double.parseDouble(input);
            // Only this branch parses the input, so non-numeric text throws NumberFormatException
            // here but passes through when imperial units are used. 100 °F gives 37.777…, shown as
            // "37.8".
            double degsC = 5 * (degsF - 32) / 9;

            // Respect user preference for fractional numbers
            Locale userLocale = Locale.getDefault();
            // The formatter takes its decimal symbol from the default locale current at
            // construction; for example, 37.8 prints "37,8" in comma locales. The restore on the
            // line after format must remain.
            Locale.setDefault(LocaleUtil.getLocale());
            DecimalFormat formatter = new DecimalFormat("0.#");
            String sDegsC = formatter.format(degsC);
            sDegsC += "\u02daC";
            Locale.setDefault(userLocale);
            return sDegsC;
        }
    }

    /**
     * Convert a fraction to a percent value (e.g., 0.95f becomes 95.0)
     * @param value The value to convert.
     * @return The result of the conversion.
     */
    public static double fractionToPercent(double value) {
        return value * 100;
    }

    /**
     * Converts a value in meters to feet.
     */
    public static double metersToFeet(double meters) {
        return meters * 3.28084d;
    }

    /**
     * Converts a value in meters to inches.
     */
    public static double metersToInches(double meters) {
        return meters * 39.3701d;
    }

    /**
     * Converts a value in meters to kilometers.
     */
    public static double metersToKilometers(double meters) {
        return meters / 1000;
    }

    /**
     * Converts a value in meters to miles.
     */
    public static double metersToMiles(double meters) {
        return meters * 0.000621371d;
    }

    /**
     * Converts a value in kilograms to pounds.
     */
    public static double kilogramsToPounds(double kg) {
        return kg * 2.20462d;
    }

    /**
     * Converts a value in mmol/L to mg/dL.
     */
    public static double mmolToMgDl(double value) {
        // 5.5 mmol/L gives 99.1 mg/dL.
        return value * 18.0182d;
    }
}
