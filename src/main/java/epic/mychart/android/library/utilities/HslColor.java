/*
 * Holds an immutable hue, saturation and lightness triple. The constructor stores the values
 * without checking them, so only callers keep them within the ranges given on the getters.
 */
package epic.mychart.android.library.utilities;

/**
 * A color as hue (degrees), saturation (percent of the largest chroma available) and lightness
 * (0 to 100), as {@link CieLabConverter} reads and writes it.
 */
public class HslColor
{
    /**
     * The fields are final, so an instance never changes after it is built and can be shared
     * between callers.
     */
    private final double mHue;
    private final double mSaturation;
    private final double mLightness;

    /**
     * @param hue The hue in degrees.
     * @param saturation The saturation, 0 to 100.
     * @param lightness The lightness, 0 to 100.
     */
    public HslColor(double hue, double saturation, double lightness) {
        mHue = hue;
        mSaturation = saturation;
        mLightness = lightness;
    }

    /** @return The hue in degrees. */
    public double getHue() {
        return mHue;
    }

    /** @return The saturation, 0 to 100. */
    public double getSaturation() {
        return mSaturation;
    }

    /** @return The lightness, 0 to 100. */
    public double getLightness() {
        return mLightness;
    }
}
