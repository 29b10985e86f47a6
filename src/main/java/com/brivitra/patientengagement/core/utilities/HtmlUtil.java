/*
 * Wraps an html fragment into a complete page sized, styled and given a reading direction for an
 * inline web view.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Utility class for html that is shown in web views inside native screens.
 */
public class HtmlUtil {

    private HtmlUtil() {
    }

    /**
     * Wraps an html fragment in a page that fits an inline web view: scaled to the device width,
     * without margins, in the system font scaled like the device text size, and in the reading
     * direction of the screen.
     *
     * @param context Context for the device font scale, may be null.
     * @param html    The html fragment.
     * @param isRtl   True if the screen reads right to left.
     * @return The complete html page.
     */
    @NonNull
    public static String prepareHtmlForInlineWebView(@Nullable Context context, @Nullable String html, boolean isRtl) {
        // Without a context the scale is 1. The scale becomes a percentage font size, so a font
        // scale of 1.15 gives font-size:115%.
        float fontScale = context != null ? context.getResources().getConfiguration().fontScale : 1f;
        // The fragment is inserted unchanged, so it must already be html; null gives an empty
        // body.
        return "<!DOCTYPE html><html dir=\"" + (isRtl ? "rtl" : "ltr") + "\"><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:0;padding:0;font-family:sans-serif;font-size:" + Math.round(fontScale * 100) + "%;"
                + "word-wrap:break-word;}</style></head><body>"
                + (html == null ? "" : html)
                + "</body></html>";
    }
}
