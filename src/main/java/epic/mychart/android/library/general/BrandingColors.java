package epic.mychart.android.library.general;

import android.content.Context;
import android.content.res.Resources;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.CieLabConverter;
import epic.mychart.android.library.utilities.CompatUtils;
import epic.mychart.android.library.utilities.HslColor;

/**
 * Resolves the app's color scheme. Each of the two server colors, login and app, either drives a
 * set of colors derived in HSL or, when unset, leaves them to the Branding_ resources with wp_
 * defaults. Subtitle and button colors always come from resources.
 */
public class BrandingColors {

    /**
     * The possible theme values.
     */
    public enum ThemeVariant {

        /**
         * A theme variant for light backgrounds.
         */
        LIGHT {
            @Override
            public int getThemeResource()
            {
                return R.style.MyChartTheme_Light;
            }
        };

        /**
         * @return The theme resource associated with this variant.
         */
        public abstract int getThemeResource();
    }

    /**
     * @return The unset color value.
     */
    public static int unsetColor()
    {
        // The sentinel -1 is the same int as opaque white (0xFFFFFFFF), so a server color of
        // exactly white is treated as unset.
        return -1;
    }

    /****************************************************************
     * Pre-login colors
     ****************************************************************/
    private int loginActionBarTint;
    private int loginStatusBarTint;
    private int loginBackgroundColor;

    /**
     * @return The background tint color for pre-login views.
     */
    public int getLoginActionBarTint()
    {
        return loginActionBarTint;
    }

    /**
     * @return The status bar color for pre-login views.
     */
    public int getLoginStatusBarTint()
    {
        return loginStatusBarTint;
    }

    /**
     * @return The background color for login screens views.
     */
    public int getLoginBackgroundColor()
    {
        return loginBackgroundColor;
    }

    /**
     * @param color The background tint color for pre-login views.
     */
    private void setLoginActionBarTint(int color)
    {
        loginActionBarTint = color;
    }

    private void deriveLoginActionBarTint(HslColor baseHsl) {
        double hue = baseHsl.getHue();
        double saturation = baseHsl.getSaturation();
        // Lightness is capped at 76 and otherwise kept: a base of 90 gives 76, and a base of 50
        // stays 50.
        double lightness = Math.min(baseHsl.getLightness(), 76);

        HslColor derivedHsl = new HslColor(hue, saturation, lightness);
        setLoginActionBarTint(CieLabConverter.hslToColor(derivedHsl));
    }

    /**
     * @param color The status bar color for pre-login views.
     */
    private void setLoginStatusBarTint(int color)
    {
        loginStatusBarTint = color;
    }

    private void deriveLoginStatusBarTint(HslColor baseHsl) {
        double hue = baseHsl.getHue();
        double saturation = baseHsl.getSaturation();
        // Darkens by 15 with a cap of 61: 50 gives 35, and 90 gives 61. There is no lower bound,
        // so a base under 15 yields a negative lightness.
        double lightness = Math.min(baseHsl.getLightness() - 15.0, 61.0);

        HslColor derivedHsl = new HslColor(hue, saturation, lightness);
        setLoginStatusBarTint(CieLabConverter.hslToColor(derivedHsl));
    }

    /**
     * @param color The background color for login screen views.
     */
    private void setLoginBackgroundColor(int color)
    {
        loginBackgroundColor = color;
    }

    /****************************************************************
     * Post-login colors
     ****************************************************************/
    private int actionBarTint;
    private int statusBarColor;
    private int primaryHeaderTextColor;
    private int secondaryHeaderTextColor;
    private int subtitleColor;
    private int positiveButtonColor;
    private int negativeButtonColor;
    private int inconclusiveButtonColor;
    private int backgroundColor;
    private int tintColor;
    private int tabBarSelectedItemColor;
    private int informationalBannerColor;
    /**
     * Always LIGHT, the only variant there is.
     */
    private final ThemeVariant theme = ThemeVariant.LIGHT;

    /**
     * @return The theme resource.
     */
    public ThemeVariant getTheme()
    {
        return theme;
    }

    /**
     * @return The background tint color for post-login views.
     */
    public int getActionBarTint()
    {
        return actionBarTint;
    }

    /**
     * @param color The background tint color for post-login views.
     */
    private void setActionBarTint(int color)
    {
        actionBarTint = color;
    }

    private void deriveActionBarTint(HslColor baseHsl) {
        double hue = baseHsl.getHue();
        double saturation = baseHsl.getSaturation();
        // Same 76 cap as the login action bar tint, so both tints match when derived from the same
        // color.
        double lightness = Math.min(baseHsl.getLightness(), 76);

        HslColor derivedHsl = new HslColor(hue, saturation, lightness);
        setActionBarTint(CieLabConverter.hslToColor(derivedHsl));
    }

    /**
     * @return The status bar color for post-login views.
     */
    public int getStatusBarColor()
    {
        return statusBarColor;
    }

    /**
     * @param color The status bar color for post-login views.
     */
    private void setStatusBarColor(int color)
    {
        statusBarColor = color;
    }

    private void deriveStatusBarColor(HslColor baseHsl) {
        double hue = baseHsl.getHue();
        double saturation = baseHsl.getSaturation();
        // Same formula as deriveLoginStatusBarTint. A base lightness of 70 gives 55.
        double lightness = Math.min(baseHsl.getLightness() - 15.0, 61.0);

        HslColor derivedHsl = new HslColor(hue, saturation, lightness);
        setStatusBarColor(CieLabConverter.hslToColor(derivedHsl));
    }

    /**
     * @return The tint for primary headers in post-login views.
     */
    public int getPrimaryHeaderTextColor()
    {
        return primaryHeaderTextColor;
    }

    /**
     * @param color The tint for primary headers in post-login views.
     */
    private void setPrimaryHeaderTextColor(int color)
    {
        primaryHeaderTextColor = color;
    }

    private void derivePrimaryHeaderTextColor(HslColor baseHsl) {
        double hue = baseHsl.getHue();
        // Saturation is capped at 60. Lightness is darkened by 10, then clamped to 20..45: 40
        // gives 30, 25 gives 20, and 70 gives 45. deriveSecondaryHeaderTextColor uses the same
        // formula, so both headers come out identical.
        double saturation = Math.min(baseHsl.getSaturation(), 60);
        double lightness = Math.min(Math.max(baseHsl.getLightness() - 10.0, 20.0), 45.0);

        HslColor derivedHsl = new HslColor(hue, saturation, lightness);
        setPrimaryHeaderTextColor(CieLabConverter.hslToColor(derivedHsl));
    }

    /**
     * @return The tint for secondary headers in post-login views.
     */
    public int getSecondaryHeaderTextColor()
    {
        return secondaryHeaderTextColor;
    }

    /**
     * @param color The tint for secondary headers in post-login views.
     */
    private void setSecondaryHeaderTextColor(int color)
    {
        secondaryHeaderTextColor = color;
    }

    private void deriveSecondaryHeaderTextColor(HslColor baseHsl) {
        double hue = baseHsl.getHue();
        double saturation = Math.min(baseHsl.getSaturation(), 60);
        double lightness = Math.min(Math.max(baseHsl.getLightness() - 10.0, 20.0), 45.0);

        HslColor derivedHsl = new HslColor(hue, saturation, lightness);
        setSecondaryHeaderTextColor(CieLabConverter.hslToColor(derivedHsl));
    }

    /**
     * @return The tint for subtitles in post-login views.
     */
    public int getSubtitleColor()
    {
        return subtitleColor;
    }

    /**
     * @param color The tint for subtitles in post-login views.
     */
    private void setSubtitleColor(int color)
    {
        subtitleColor = color;
    }

    /**
     * @return The tint for informational banners in post-login views.
     */
    public int getInformationalBannerColor()
    {
        return informationalBannerColor;
    }

    /**
     * @param color The tint for informational banners in post-login views.
     */
    private void setInformationalBannerColor(int color)
    {
        informationalBannerColor = color;
    }

    private void deriveInformationalBannerColor(HslColor baseHsl) {
        double hue = baseHsl.getHue();
        // Saturation is raised to at least 75, so a base of 40 becomes 75. Lightness is fixed at
        // 90, so only hue and saturation follow the base color. This and the background go through
        // hslToLightColor, not hslToColor.
        double saturation = Math.max(baseHsl.getSaturation(), 75);
        double lightness = 90;

        HslColor derivedHsl = new HslColor(hue, saturation, lightness);
        setInformationalBannerColor(CieLabConverter.hslToLightColor(derivedHsl));
    }

    /**
     * @return The background color for post-login views without more specific backgrounds.
     */
    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    /**
     * @return The tint across MyChart post-login views.
     */
    public int getTintColor()
    {
        return tintColor;
    }

    /**
     * @param color The background color for post-login views without more specific backgrounds.
     */
    private void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    private void setTintColor(int color)
    {
        tintColor = color;
    }

    private void deriveBackgroundColor(HslColor baseHsl) {
        double hue = baseHsl.getHue();
        double saturation = Math.max(baseHsl.getSaturation(), 75);
        // Same as the banner, but with lightness fixed at 96 instead of 90.
        double lightness = 96;

        HslColor derivedHsl = new HslColor(hue, saturation, lightness);
        setBackgroundColor(CieLabConverter.hslToLightColor(derivedHsl));
    }

    private void deriveTintColor(HslColor baseHsl) {
        double hue = baseHsl.getHue();
        double saturation = Math.max(baseHsl.getSaturation(), 75);
        // Saturation is at least 75. Lightness is darkened by 10, then clamped to 30..60: 50 gives
        // 40, 35 gives 30, and 80 gives 60. deriveTabBarSelectedItemColor uses the same formula,
        // so the tint and the selected tab match.
        double lightness = Math.min(Math.max(baseHsl.getLightness() - 10.0, 30.0), 60.0);

        HslColor derivedHsl = new HslColor(hue, saturation, lightness);
        setTintColor(CieLabConverter.hslToColor(derivedHsl));
    }

    /**
     * @return The tint color of a selected tab bar item in post-login views.
     */
    public int getTabBarSelectedItemColor()
    {
        return tabBarSelectedItemColor;
    }

    /**
     * @param color The tint color of a selected tab bar item in post-login views.
     */
    private void setTabBarSelectedItemColor(int color)
    {
        tabBarSelectedItemColor = color;
    }

    private void deriveTabBarSelectedItemColor(HslColor baseHsl) {
        double hue = baseHsl.getHue();
        double saturation = Math.max(baseHsl.getSaturation(), 75);
        double lightness = Math.min(Math.max(baseHsl.getLightness() - 10.0, 30.0), 60.0);

        HslColor derivedHsl = new HslColor(hue, saturation, lightness);
        setTabBarSelectedItemColor(CieLabConverter.hslToColor(derivedHsl));
    }

    /**
     * @return The color for positive buttons and link text.
     */
    public int getPositiveButtonColor()
    {
        return positiveButtonColor;
    }

    /**
     * @param color The color for positive buttons and link text.
     */
    private void setPositiveButtonColor(int color)
    {
        positiveButtonColor = color;
    }

    /**
     * @return The color for negative buttons.
     */
    public int getNegativeButtonColor()
    {
        return negativeButtonColor;
    }

    /**
     * @param color The color for negative buttons.
     */
    private void setNegativeButtonColor(int color)
    {
        negativeButtonColor = color;
    }

    /**
     * @return The color for inconclusive buttons.
     */
    public int getInconclusiveButtonColor()
    {
        return inconclusiveButtonColor;
    }

    /**
     * @param color The color for inconclusive buttons.
     */
    private void setInconclusiveButtonColor(int color)
    {
        inconclusiveButtonColor = color;
    }

    /****************************************************************
     * Constructor
     ****************************************************************/
    public BrandingColors(Context context, WebServer server)
    {
        // Login colors and post-login colors are decided independently. Either server color may be
        // unset on its own.
        int loginAuthColor = server.getLoginAuthColor();
        if(loginAuthColor == BrandingColors.unsetColor()) {
            setLoginActionBarTint(resolveColor(context, R.color.Branding_ActionBarTintColor, R.color.wp_actionBarTint));
            setLoginStatusBarTint(resolveColor(context, R.color.Branding_StatusBarTintColor, R.color.wp_actionBarTint));
            setLoginBackgroundColor(resolveColor(context, R.color.Branding_LoginBackground, R.color.wp_background));
        }
        else {
            HslColor baseHsl = CieLabConverter.colorToHsl(loginAuthColor);

            deriveLoginActionBarTint(baseHsl);
            deriveLoginStatusBarTint(baseHsl);

            // The login background uses the server color unchanged rather than a derived one.
            setLoginBackgroundColor(loginAuthColor);
        }

        int appColor = server.getAppColor();
        if(appColor == BrandingColors.unsetColor()) {
            setActionBarTint(resolveColor(context, R.color.Branding_ActionBarTintColor, R.color.wp_actionBarTint));
            setStatusBarColor(resolveColor(context, R.color.Branding_StatusBarTintColor, R.color.wp_statusBarTint));
            setPrimaryHeaderTextColor(resolveColor(context, R.color.Branding_PrimaryHeaderTextColor, R.color.wp_primaryHeaderText));
            setSecondaryHeaderTextColor(resolveColor(context, R.color.Branding_SecondaryHeaderTextColor, R.color.wp_secondaryHeaderText));
            setBackgroundColor(resolveColor(context, R.color.Branding_BackgroundColor, R.color.wp_background));
            setInformationalBannerColor(resolveColor(context, R.color.Branding_InformationalBannerColor, R.color.wp_information_banner));
            setTintColor(resolveColor(context, R.color.Branding_TintColor, R.color.wp_tint));
            setTabBarSelectedItemColor(resolveColor(context, R.color.Branding_TabBarSelectedItemColor, R.color.wp_tabBarSelectedItem));
        }
        else {
            // The base HSL is converted once and passed to each derive method. Each method sets a
            // separate field, so their order does not matter.
            HslColor baseHsl = CieLabConverter.colorToHsl(appColor);

            deriveActionBarTint(baseHsl);
            deriveStatusBarColor(baseHsl);
            derivePrimaryHeaderTextColor(baseHsl);
            deriveSecondaryHeaderTextColor(baseHsl);
            deriveBackgroundColor(baseHsl);
            deriveInformationalBannerColor(baseHsl);
            deriveTintColor(baseHsl);
            deriveTabBarSelectedItemColor(baseHsl);
        }

        // These four ignore the server colors and always come from resources.
        setSubtitleColor(resolveColor(context, R.color.Branding_SubtitleColor, R.color.wp_subtitle));
        setPositiveButtonColor(resolveColor(context, R.color.Branding_PositiveButtonColor, R.color.wp_button_positive));
        setNegativeButtonColor(resolveColor(context, R.color.Branding_NegativeButtonColor, R.color.wp_button_negative));
        setInconclusiveButtonColor(resolveColor(context, R.color.Branding_InconclusiveButtonColor, R.color.wp_button_inconclusive));
    }

    /**
     * Uses the Branding_ color if that resource exists, otherwise the wp_ default. If the default
     * is also missing, the NotFoundException escapes to the constructor.
     */
    private static int resolveColor(Context context, int baseColorId, int defaultColorId)
    {
        try
        {
            return CompatUtils.getContextColor(context, baseColorId);
        }
        catch (Resources.NotFoundException ex)
        {
            // Default style uses the default color
            return CompatUtils.getContextColor(context, defaultColorId);
        }
    }
}
