/*
 * One static parser that never throws: null, blank or unparseable text gives the default colour.
 */
package com.aldavio.sdk.ui.internal.util;

import android.graphics.Color;

/**
 * Colours given in content fields.
 */
public final class ColorUtil {

	private ColorUtil() {
	}

	/**
	 * Reads a colour written as hex ("#RRGGBB", "#AARRGGBB", with or without the '#') or as a
	 * colour name.
	 *
	 * @param color The text, may be null
	 * @param defaultColor The colour when the text is missing or unreadable
	 * @return The colour
	 */
	public static int getColorFromCustomString(String color, int defaultColor) {
		if (color == null) {
			return defaultColor;
		}
		String text = color.trim();
		if (text.length() == 0) {
			return defaultColor;
		}
		// Only bare 6- or 8-digit hex gets a '#', so "ff0000" becomes "#ff0000", while "red" stays
		// a name and "fff" fails to parse and falls to the default.
		if (!text.startsWith("#") && text.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
			text = "#" + text;
		}
		try {
			return Color.parseColor(text);
		} catch (IllegalArgumentException e) {
			return defaultColor;
		}
	}
}
