package com.brivitra.patientengagement.happeningsoon.contract;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

/**
 * An interface to represent a happening soon item
 *
 */
public interface HappeningSoonItem extends Parcelable {
    /**
     * Returns the title for displaying in the section.
     * @param context the android context to generate strings as necessary
     * @return the title
     */
    String getTitle(Context context);

    /**
     * Returns the subtitle for displaying in the section.
     * @param context the android context to generate strings as necessary
     * @return the subtitle
     */
    String getSubtitle(Context context);

    /**
     * Returns the detail for displaying in the section.
     * @param context the android context to generate strings as necessary
     * @return the detail
     */
    String getDetail(Context context);

    /**
     * Returns a icon for displaying in the section.
     * @param context the android context to generate strings as necessary
     * @return the icon.
     */
    Drawable getIcon(Context context);

    /**
     * Returns the footer text for this section.
     * @param context the android context to generate strings as necessary
     * @return the footer text to display
     */
    String getFooter(Context context);
}
