package com.aldavio.sdk.core.internal.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {
	/**
	 * Decodes a whole byte array into a bitmap; null if the bytes are not an image.
	 */
	public static Bitmap decodeByteArray(byte[] bytes) {
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
