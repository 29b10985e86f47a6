package epic.mychart.android.library.utilities;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import java.util.ArrayList;
import java.util.List;

/**
 * This class converts between integer colors and {@link HslColor} values, using the CIE L*C*h
 * color space so that saturation and lightness are perceptually uniform.
 *
 * This converter uses the CIELUV color space to perform the conversions. L*C*h is the cylindrical
 * form of CIELUV, which in turn is derived from the XYZ color space.
 *
 * The methods in this class only support the sRGB-D65 (standard RGB and D65 illuminant)
 * combination.
 */
public class CieLabConverter
{
    /**
     * The following double arrays are all conversion matrices determined by the
     * sRGB and D65 constants.
     */
    private static double[][] xyzToRgbMatrix = {
            {3.2406, -1.5372, -0.4986},
            {-0.9689, 1.8758, 0.0415},
            {0.0557, -0.2040, 1.0570}
    };

    /**
     * Applied to linear (gamma-decoded) sRGB channels; each row gives one of X, Y, Z.
     */
    private static double[][] rgbToXyzMatrix = {
            {0.4124, 0.3576, 0.1805},
            {0.2126, 0.7152, 0.0722},
            {0.0193, 0.1192, 0.9505}
    };

    /**
     * The following constants are also determined by sRGB and D65 constants.
     */
    private static double whitePointY = 1.0;

    /**
     * u' chromaticity of the D65 white point. Subtracting it makes u* zero for any neutral grey.
     */
    private static double whitePointU = 0.19783000664283;

    /**
     * v' chromaticity of the D65 white point, paired with whitePointU.
     */
    private static double whitePointV = 0.46831999493879;

    /**
     * Relative Y below which the CIE lightness curve uses its linear segment instead of the cube
     * root.
     */
    private static double epsilon = 0.0088564516;

    /**
     * Slope of that linear segment. kappa * epsilon = 903.296 * 0.0088565 ≈ 8, which is why
     * lightnessToY switches at lightness 8.
     */
    private static double kappa = 903.2962962;

    /**
     * This class describes a color that is specified using the CIE 1976 L*u*v* color space.
     */
    private static class LuvColor
    {
        // Luminance (same as lightness in LCH)
        private double lightness;

        // Chromaticity in red-green space
        private double uStar;

        // Chromaticity in yellow-blue space
        private double vStar;

        /**
         * Holds CIE L*u*v* values: lightness 0 to 100, with u* and v* signed around the white
         * point.
         */
        private LuvColor(double lightness, double uStar, double vStar)
        {
            this.lightness = lightness;
            this.uStar = uStar;
            this.vStar = vStar;
        }

        /**
         * Converts an Luv color to its XYZ color space equivalent.
         *
         * @return The color in XYZ color space.
         */
        private XyzColor toXyz()
        {
            // Black is handled first because the next lines divide by 13 * lightness.
            if (lightness == 0)
            {
                return new XyzColor(0, 0, 0);
            }

            // Inverse of u* = 13 * L * (u' - whitePointU) in XyzColor.toLuv.
            double uPrime = uStar / (13 * lightness) + whitePointU;
            double vPrime = vStar / (13 * lightness) + whitePointV;

            double y = lightnessToY(lightness);
            // Reduces to x = 9 * y * u' / (4 * v'), because the denominator is -4 * v'.
            double x = 0 - 9 * y * uPrime / ((uPrime - 4) * vPrime - uPrime * vPrime);
            // Solves v' = 9y / (x + 15y + 3z) for z, using the x found above.
            double z = (9 * y - 15 * vPrime * y - vPrime * x) / (3 * vPrime);

            return new XyzColor(x, y, z);
        }

        /**
         * Converts lightness in Luv space to the Y coordinate in XYZ space.
         *
         * @param lightness The lightness of the color.
         *
         * @return The Y coordinate in XYZ space.
         */
        private static double lightnessToY(double lightness)
        {
            // Example at the switch point: 8 / 903.296 ≈ 0.00886, and ((8 + 16) / 116)^3 ≈
            // 0.00886, so both branches meet and Y stays continuous.
            return (lightness <= 8) ?
                    whitePointY * lightness / kappa :
                    whitePointY * Math.pow((lightness + 16) / 116, 3);
        }

        /**
         * Converts a Luv color into its LCH color space equivalent.
         *
         * @return A color in LCH color space.
         */
        private LchColor toLch()
        {
            double chroma = Math.sqrt(uStar * uStar + vStar * vStar);

            double hue;
            // With near-zero chroma the angle is only rounding noise, so grey colors get hue 0.
            if (chroma < 1e-8)
            {
                hue = 0;
            }
            else
            {
                // atan2 returns -180 to 180 degrees; for example -90 becomes 270, keeping hue
                // within 0 to 360.
                hue = Math.atan2(vStar, uStar) * 180 / Math.PI;
                if (hue < 0)
                {
                    hue += 360;
                }
            }

            return new LchColor(lightness, chroma, hue);
        }
    }

    /**
     * The following class defines a color by lightness, chroma, and hue. This is the cylindrical
     * form of the Luv color space.
     */
    private static class LchColor
    {
        // Luminance (same as lightness in Luv)
        private double lightness;

        // Colorfulness relative to the brightness of the white point
        private double chroma;

        // The actual hue of the color in degrees from 0 to 360
        private double hue;

        private LchColor(double lightness, double chroma, double hue)
        {
            this.lightness = lightness;
            this.chroma = chroma;
            this.hue = hue;
        }

        /**
         * Converts the Lch color to its HSL color space equivalent.
         *
         * @return A color in HSL color space.
         */
        private HslColor toHsl()
        {
            double hue = this.hue;
            double saturation;
            double lightness = this.lightness;

            // Near white and black the gamut narrows to a point. maxChroma then approaches zero,
            // so saturation is forced to 0 instead of dividing by it.
            if (lightness > 99.9999999)
            {
                saturation = 0;
                lightness = 100;
            }
            else if (lightness < 1e-8)
            {
                saturation = 0;
                lightness = 0;
            }
            else
            {
                double maxChroma = maxChromaAtHue(lightness, hue);
                // Saturation 100 means the color lies on the sRGB gamut edge for this lightness
                // and hue.
                saturation = chroma / maxChroma * 100;
            }

            return new HslColor(hue, saturation, lightness);
        }

        /**
         * Converts an Lch color into its Luv color space equivalent.
         *
         * @return A color in Luv color space.
         */
        private LuvColor toLuv()
        {
            // Degrees to radians. Hue 90 gives pi / 2, so all chroma goes to +v*.
            double hueInRadians = 2 * Math.PI * (hue / 360);

            double uStar = Math.cos(hueInRadians) * chroma;
            double vStar = Math.sin(hueInRadians) * chroma;
            double lightness = this.lightness;

            return new LuvColor(lightness, uStar, vStar);
        }
    }

    /**
     * This class defines a color in RGB color space.
     */
    private static class RgbColor
    {
        // The intensity of red in the color
        private double red;

        // The intensity of green in the color
        private double green;

        // The intensity of blue in the color
        private double blue;

        private RgbColor(double red, double green, double blue)
        {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        private RgbColor(@ColorInt int color)
        {
            // Only the RGB channels are read; alpha is dropped and never reaches the result.
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            this.red = toChannelDouble(red);
            this.green = toChannelDouble(green);
            this.blue = toChannelDouble(blue);
        }

        /**
         * Converts an RGB color to an integer color for setting as a color in a view.
         */
        private int toColorInt()
        {
            // Color.rgb always yields a fully opaque color.
            return Color.rgb(
                    toChannelInt(red),
                    toChannelInt(green),
                    toChannelInt(blue)
            );
        }

        /**
         * Converts an {@link RgbColor} instance to its XYZ color space equivalent.
         *
         * @return An {@link XyzColor} instance, representing the color in XYZ color space.
         */
        private XyzColor toXyz()
        {
            // The matrix only applies to linear light, so the sRGB transfer curve is removed
            // first.
            double[] channels = {
                    decodeSrgb(red),
                    decodeSrgb(green),
                    decodeSrgb(blue)
            };

            double x = dotProduct(rgbToXyzMatrix[0], channels);
            double y = dotProduct(rgbToXyzMatrix[1], channels);
            double z = dotProduct(rgbToXyzMatrix[2], channels);

            return new XyzColor(x, y, z);
        }

        /**
         * Converts the provided color channel value (from 0 to 255 inclusive) into a
         * double-precision channel value from 0 to 1.
         *
         * @param channel The color channel value from 0 to 255 inclusive.
         *
         * @return The scaled color channel value from 0 to 1 inclusive.
         */
        private static double toChannelDouble(int channel)
        {
            return channel / 255.0;
        }

        /**
         * Converts the provided color channel value (from 0 to 1 inclusive) into an integer
         * channel value from 0 to 255.
         *
         * @param channel The color channel value from 0 to 1 inclusive, rounded to three decimal
         *                places.
         *
         * @return The scaled integer channel value from 0 to 255 inclusive.
         */
        private static int toChannelInt(double channel)
        {
            // Rounds to 3 places before scaling. For example 0.0019 becomes 0.002, and 0.002 * 255
            // = 0.51 rounds to 1. The channel is not clamped here, so it must already be within 0
            // to 1.
            return (int)Math.round(roundToPlaces(channel, 3) * 255);
        }
    }

    /**
     * This class defines a color in XYZ color space.
     */
    private static class XyzColor
    {
        private double x;

        private double y;

        private double z;

        private XyzColor(double x, double y, double z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Converts the {@link XyzColor} instance to a double array with the values given in the order
         * [x, y, z].
         *
         * @return The {@link XyzColor} instance as an array of doubles.
         */
        private double[] toArray()
        {
            return new double[] { x, y, z };
        }

        /**
         * Converts an XYZ color to its RGB color space equivalent.
         *
         * @return An {@link RgbColor} instance, representing the color in RGB color space.
         */
        private RgbColor toRgb()
        {
            double red = dotProduct(xyzToRgbMatrix[0], toArray());
            double green = dotProduct(xyzToRgbMatrix[1], toArray());
            double blue = dotProduct(xyzToRgbMatrix[2], toArray());

            // The matrix produces linear values, so the sRGB curve is applied only after all three
            // rows.
            red = encodeSrgb(red);
            green = encodeSrgb(green);
            blue = encodeSrgb(blue);

            return new RgbColor(red, green, blue);
        }

        /**
         * Converts an XYZ color into its Luv color space equivalent.
         *
         * @return A color in Luv color space.
         */
        private LuvColor toLuv()
        {
            // Black gives 0 / 0 here, so u' and v' are NaN. The lightness check below discards
            // them before use.
            double uPrime = (4 * x) / (x + 15 * y + 3 * z);
            double vPrime = (9 * y) / (x + 15 * y + 3 * z);
            double lightness = yToLightness(y);

            // Returning here keeps NaN chromaticities out of u* and v* for black.
            if (lightness == 0)
            {
                return new LuvColor(0, 0, 0);
            }

            double uStar = 13 * lightness * (uPrime - whitePointU);
            double vStar = 13 * lightness * (vPrime - whitePointV);

            return new LuvColor(lightness, uStar, vStar);
        }

        /**
         * Converts the Y coordinate in XYZ color space to lightness in Luv color space.
         *
         * @param y The XYZ Y coordinate.
         *
         * @return The lightness in Luv color space.
         */
        private static double yToLightness(double y)
        {
            // whitePointY is 1, so y is already relative to white.
            double lightness = y / whitePointY;

            // Below epsilon the linear segment replaces the cube root, whose slope becomes
            // infinite at 0.
            return (lightness <= epsilon) ?
                    lightness * kappa :
                    116 * Math.pow(lightness, 1.0 / 3) - 16;
        }
    }

    /**
     * Converts the given color in HSL color space into an integer color. The saturation is taken
     * as a percentage of the largest chroma that is available at the input hue and lightness.
     *
     * @param hsl An {@link HslColor} instance representing the input color in HSL color space.
     *
     * @return An integer representation of the input color.
     */
    @ColorInt
    public static int hslToColor(HslColor hsl)
    {
        // Pipeline: HSL to LCH, then Luv, XYZ and RGB, then a packed int.
        return lchToRgb(hslToLch(hsl)).toColorInt();
    }

    /**
     * Converts the given color in HSL color space into an integer color. The saturation is taken
     * as a percentage of the largest chroma that is available at every hue for the input
     * lightness, so colors of the same saturation and lightness have the same chroma regardless
     * of hue.
     *
     * @param hsl An {@link HslColor} instance representing the input color in HSL color space.
     *
     * @return An integer representation of the input color.
     */
    @ColorInt
    public static int hslToLightColor(HslColor hsl)
    {
        // Same pipeline, but chroma is scaled against a ceiling that does not depend on hue.
        return lchToRgb(hslToLchMaxChroma(hsl)).toColorInt();
    }

    /**
     * Converts an integer color into an {@link HslColor} instance.
     *
     * @param color An integer color value.
     *
     * @return The {@link HslColor} value representing the input integer color.
     */
    public static HslColor colorToHsl(@ColorInt int color)
    {
        // The resulting saturation is relative to the maximum chroma at this color's own hue and
        // lightness.
        return rgbToLch(new RgbColor(color)).toHsl();
    }

    /**
     * Converts a {@link HslColor} instance to a {@link LchColor} instance.
     *
     * @param color The {@link HslColor} instance.
     *
     * @return A {@link LchColor} instance.
     */
    private static LchColor hslToLch(HslColor color)
    {
        double hue = color.getHue();
        double saturation = color.getSaturation();
        double lightness = color.getLightness();
        double chroma;

        // Uses the same thresholds as LchColor.toHsl, so white and black round-trip with chroma 0
        // and keep their hue.
        if (lightness > 99.9999999)
        {
            return new LchColor(100, 0, hue);
        }
        else if (lightness < 1e-8)
        {
            return new LchColor(0, 0, hue);
        }
        else
        {
            // Example: saturation 50 with a ceiling of 80 gives chroma 40. Saturation above 100
            // leads to chroma outside the gamut.
            chroma = maxChromaAtHue(lightness, hue) / 100 * saturation;
        }

        return new LchColor(lightness, chroma, hue);
    }

    /**
     * Converts a {@link HslColor} instance to a {@link LchColor} instance whose chroma is the input
     * saturation as a percentage of the largest chroma available at every hue for the input
     * lightness.
     *
     * @param color The {@link HslColor} instance.
     *
     * @return A {@link LchColor} instance.
     */
    private static LchColor hslToLchMaxChroma(HslColor color)
    {
        // Lightness is read through hslToLch, so the ceiling is computed with lightness snapped to
        // 100 or 0 at the extremes. The returned color keeps the input lightness.
        double chroma = maxChromaForLightness(hslToLch(color).lightness);
        // Example: ceiling 60 and saturation 25 give chroma 15, the same for every hue.
        chroma = chroma / 100 * color.getSaturation();

        return new LchColor(color.getLightness(), chroma, color.getHue());
    }

    /**
     * Converts an Lch color into a {@link RgbColor} instance.
     *
     * @param lch The Lch color to convert to an RGB color.
     *
     * @return An {@link RgbColor} instance representing the RGB color that is equivalent to the
     * input color.
     */
    private static RgbColor lchToRgb(LchColor lch)
    {
        // Each step depends on the previous one, so the order cannot change.
        return lch.toLuv().toXyz().toRgb();
    }

    /**
     * Converts an RGB color into a {@link LchColor} instance. This is a convenience method for
     * conversions from RGB color values.
     *
     * @param rgb The RGB color to convert to an LCH color.
     *
     * @return An {@link LchColor} instance representing the LCH color that is equivalent to the
     * input color.
     */
    private static LchColor rgbToLch(RgbColor rgb)
    {
        // Reverse of lchToRgb.
        return rgb.toXyz().toLuv().toLch();
    }

    /**
     * Rounds the given double to the given number of decimal places.
     *
     * @param num The number to round.
     *
     * @param places The number of decimal places to round to.
     *
     * @return The rounded number.
     */
    private static double roundToPlaces(double num, int places)
    {
        double base = Math.pow(10, places);

        // Example: 0.12345 with 3 places gives 123.45, which rounds to 123 and becomes 0.123.
        return Math.round(num * base) / base;
    }

    /**
     * Converts a 0-1 range color value in linear color space to sRGB space.
     *
     * @param value The color value in linear space.
     *
     * @return The color value in sRGB encoded space.
     */
    private static double encodeSrgb(double value)
    {
        // Near zero a linear segment replaces the power curve. Negative inputs take that branch;
        // inputs above 1 come out above 1.
        return (value <= 0.0031308) ?
                12.92 * value :
                1.055 * Math.pow(value, 1 / 2.4) - 0.055;
    }

    /**
     * Converts a 0-1 range sRGB encoded color value to a linear color value.
     *
     * @param value The sRGB encoded color value.
     *
     * @return The linear equivalent of the input sRGB encoded color value.
     */
    private static double decodeSrgb(double value)
    {
        // The threshold is the encoded form of 0.0031308: 12.92 * 0.0031308 ≈ 0.04045.
        return (value > 0.04045) ?
                Math.pow((value + 0.055) / 1.055, 2.4) :
                value / 12.92;
    }

    /**
     * Computes the dot product of two vectors with the same number of components.
     *
     * @param vectorA The first vector as a double array.
     *
     * @param vectorB The second vector as a double array.
     *
     * @return The dot product of the two vectors.
     */
    private static double dotProduct(double[] vectorA, double[] vectorB)
    {
        double product = 0;

        // Iterates over vectorA's length, so vectorB must have at least as many elements.
        for (int index = 0; index < vectorA.length; index++)
        {
            product += (vectorA[index] * vectorB[index]);
        }

        return product;
    }

    /**
     * Calculates the largest chroma that stays inside the sRGB gamut at the given lightness and
     * hue.
     *
     * @param lightness The lightness of the current slice through the color space.
     *
     * @param hue The hue, measured in degrees from the +u axis.
     *
     * @return The maximum chroma at the specified lightness and hue, that is the chroma value when
     * the saturation is at 100%.
     */
    private static double maxChromaAtHue(double lightness, double hue)
    {
        // The hue as an angle in radians.
        double lineAngle = (hue / 360) * Math.PI * 2;

        // The gamut is bounded by several lines; the nearest one in the direction of the hue
        // limits the chroma.
        double chromaCeiling = Double.MAX_VALUE;

        // Six lines: a 0 face and a 1 face for each of the three channels.
        for (double[] line : getBoundingLines(lightness))
        {
            double lineLength = lineIntersectionLength(lineAngle, line);
            // A negative length means the line is crossed behind the origin, so it is skipped. If
            // no line is ahead, Double.MAX_VALUE is returned.
            if (lineLength >= 0)
            {
                chromaCeiling = Math.min(chromaCeiling, lineLength);
            }
        }

        return chromaCeiling;
    }

    /**
     * Calculates the maximum chroma at the given lightness that is not tied to a hue. For each of
     * the bounding lines, a perpendicular line is drawn through the origin; the distance
     * from the origin to the point where the two lines meet is a candidate, and the smallest one
     * is returned.
     *
     * @param lightness The lightness of the slice through the color space.
     *
     * @return The max chroma of the color space at the given lightness.
     */
    private static double maxChromaForLightness(double lightness)
    {
        // In this case, we don't have to select a hue, since this will be the same regardless of
        // the hue angle.
        double chromaCeiling = Double.MAX_VALUE;

        List<double[]> lines = getBoundingLines(lightness);

        for (int index = 0; index < lines.size(); index++)
        {
            // Slope and y-intercept of the bounding line.
            double redGreenYIntercept = lines.get(index)[0];
            // Element [0] is the line's slope and [1] its intercept, whatever the variable names
            // say.
            double yellowBlueYIntercept = lines.get(index)[1];

            // The negative reciprocal of the slope gives a line through the origin that is
            // perpendicular to the bounding line.
            double tangentLineSlope = -1 / redGreenYIntercept;

            // The point where the perpendicular through the origin meets the bounding line.
            double intersectX = intersectionX(
                    new double[] {redGreenYIntercept, yellowBlueYIntercept},
                    new double[] {tangentLineSlope, 0});
            // Evaluates the bounding line at intersectX to get the foot of the perpendicular.
            double intersectY = (intersectX * redGreenYIntercept) + yellowBlueYIntercept;

            chromaCeiling =
                    Math.min(
                            chromaCeiling,
                            vectorLength(new double[] {intersectX, intersectY})
                    );
        }

        return chromaCeiling;
    }

    /**
     * Gets the lines that bound the sRGB gamut in the u*v* plane at a particular lightness value:
     * two for each RGB channel, where that channel is 0 and where it is 1.
     *
     * @param lightness The lightness of the slice of the color space.
     *
     * @return The bounding lines, each as a double array such that the first double is the slope
     * of the line, and the second the y-intercept of that line, to form lines of the form
     * y = (k)x + (m).
     */
    private static List<double[]> getBoundingLines(double lightness)
    {
        List<double[]> lines = new ArrayList<>();

        // The Y coordinate in XYZ space for this lightness.
        double bracketedY = lightness + 16;
        // 1560896 is 116^3, so this equals ((L + 16) / 116)^3, the cube branch of lightnessToY.
        double cleanY = Math.pow(bracketedY, 3) / 1560896;
        // Below epsilon the linear branch L / kappa applies instead.
        double y = cleanY > epsilon ? cleanY : lightness / kappa;

        // One row per RGB channel.
        for (int i = 0; i < xyzToRgbMatrix.length; i++)
        {
            double yiCoefficient = xyzToRgbMatrix[i][0];
            double ziCoefficient = xyzToRgbMatrix[i][1];
            double xiCoefficient = xyzToRgbMatrix[i][2];

            // Face 0 is where the channel equals 0, and face 1 where it equals 1.
            for(int rgbFace = 0; rgbFace < 2; rgbFace++)
            {
                // Slope and intercept share this denominator; rgbFace adds a constant term that
                // moves the line from the 0 face to the 1 face.
                double denominator = (xiCoefficient * (632260) - (ziCoefficient * 126452)) * y +
                        126452 * rgbFace;
                double slope = (yiCoefficient * 284517 - xiCoefficient * 94839) * y / denominator;

                double yIntercept = (((xiCoefficient * 838422) + (ziCoefficient * 769860) +
                        (yiCoefficient * 731718)) * lightness * y -
                        (rgbFace * 769860 * lightness)) / denominator;

                lines.add(new double[] {slope, yIntercept});
            }
        }

        return lines;
    }

    /**
     * Takes an angle and a line bounding the color space and returns the distance from the
     * origin to the point where a ray at that angle meets the line.
     *
     * @param lineAngle The angle, in radians, of the ray from the origin.
     *
     * @param line The bounding line as a double array of the form { (k), (m) }.
     *
     * @return The distance between the origin and the point where the ray meets the line; a
     * negative value if the line lies behind the origin in that direction.
     */
    private static double lineIntersectionLength(double lineAngle, double[] line)
    {
        // The ray point (t cos a, t sin a) on y = kx + m gives t sin a = k t cos a + m, so t = -m
        // / (k cos a - sin a).
        double t = (-line[1]) / (line[0] * Math.cos(lineAngle) - Math.sin(lineAngle));

        // If the length of the line results in t < 0, then the max chroma must be at another
        // intersection further around the gamut.
        return t;
    }

    /**
     * Calculates and returns the x coordinate of the intersection point between two lines. Neither
     * line may run parallel to the y-axis.
     *
     * @param lineA The first line as a double array of the form { (k), (m) }, meaning y = (k)x + (m)
     *
     * @param lineB The second line as a double array of the form { (k), (m) }, meaning y = (k)x + (m)
     *
     * @return The x value of the coordinate where lineA and lineB intersect.
     */
    private static double intersectionX(double[] lineA, double[] lineB)
    {
        // From kA x + mA = kB x + mB. Parallel lines have equal slopes, which makes the
        // denominator zero.
        return (lineA[1] - lineB[1]) / (lineB[0] - lineA[0]);
    }

    /**
     * Calculates the length of the given vector. This is a 2-dimensional vector.
     *
     * @param vector The vector to measure the length of, given by two elements - the first representing the
     * x coordinate of the tip of the vector, and the second the y coordinate.
     *
     * @return The length of the given vector.
     */
    private static double vectorLength(double[] vector) {
        // Euclidean length: for example (3, 4) gives 5.
        return Math.sqrt(Math.pow(vector[0], 2) + Math.pow(vector[1], 2));
    }
}
