package com.brivitra.patientengagement.core.session;

import android.content.Context;

import androidx.annotation.ColorInt;

/**
 * Contains the color scheme used throughout Workflows.
 */
public interface IPETheme {

    /**
     * The value of the primary tint color, as defined for the organization the user belongs to. 
     *
     * @return The color specified as the organization's primary tint color
     */
    @ColorInt
    int getTintColor();

    /**
     * The value of the background color, as defined for the organization the user belongs to.
     *
     * @return The color specified as the organization's background tint color
     */
    @ColorInt int getBackgroundColor();

    /**
     * The value of the subtitle color, as defined for the organization the user belongs to.
     *
     * @return The color specified as the organization's subtitle color
     */
    @ColorInt int getSubtitleColor();

    /**
     * The value of the primary header text color, as defined for the organization the user belongs to.
     *
     * @return The color specified as the organization's primary header text color
     */
    @ColorInt int getPrimaryHeaderTextColor();

    /**
     * The value of the secondary header text color, as defined for the organization the user belongs to.
     *
     * @return The color specified as the organization's secondary header text color
     */
    @ColorInt int getSecondaryHeaderTextColor();

    /**
     * The value of the positive button color, as defined for the organization the user belongs to.
     *
     * @return The color specified as the organization's positive button color
     */
    @ColorInt int getPositiveButtonColor();

    /**
     * The value of the negative button color, as defined for the organization the user belongs to.
     *
     * @return The color specified as the organization's negative button color
     */
    @ColorInt int getNegativeButtonColor();

    /**
     * The value of the inconclusive button color, as defined for the organization the user belongs to.
     *
     * @return The color specified as the organization's inconclusive button color
     */
    @ColorInt int getInconclusiveButtonColor();

    /**
     * The value of the informational banner color, as defined for the organization the user belongs to.
     *
     * @return The color specified as the organization's informational banner color
     */
    @ColorInt int getInformationalBannerColor();

    /**
     * Whether or not to turn off the To Do List theme for the organization the user belongs to.
     *
     * @return {@code true} if the theme for the organization should not be used by Epic Workflows, {@code false} if an
     * organizational color scheme should be used if provided
     */
    boolean shouldTurnOffToDoTheme(Context context);
}
