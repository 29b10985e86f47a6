/*
 * Reads files from the app's asset package: it can copy one to a file path, load it as text, as
 * bytes or as a decoded bitmap, or open a raw stream. Every path goes through getAssetStream, and
 * any failure surfaces as an unchecked RuntimeException.
 */
package com.aldavio.sdk.core.internal.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetHelper {
	public static void copyAssetToPath(Context context, String assetFile, String toPath) {
		InputStream is = getAssetStream(context, assetFile, AssetManager.ACCESS_STREAMING);
		OutputStream ous = null;
		try {
			
			ous = new FileOutputStream(toPath);
			// Copies in 160 KB chunks until read() signals end of stream with -1.
			byte[] buf = new byte[160 * 1024];

			
			int rd=0;
			while((rd=is.read(buf))>0) {
				ous.write(buf, 0, rd);
			}

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			IOHelper.close(is);
			IOHelper.close(ous);
		}
	}

	public static String getAssetAsString(Context context, String name) {
		InputStream in = null;
		try {
			in = getAssetStream(context, name, AssetManager.ACCESS_BUFFER);
			return DataHelper.getTextFromStream(in);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			IOHelper.close(in);
		}
	}
	
	public static Bitmap getAssetBitmap(Context context, String path) {
		// The whole asset is loaded into memory before it is decoded.
		byte[] bytes = getAssetBytes(context, path);
		return BitmapHelper.decodeByteArray(bytes);
	}


	public static byte[] getAssetBytes(Context context, String path) {
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			byte[] buf = new byte[1024];
			in = getAssetStream(context, path, AssetManager.ACCESS_BUFFER);
			int rd = 0;
			out = new ByteArrayOutputStream();
			// Accumulates 1 KB reads in memory; an empty asset yields an empty array.
			while((rd =in.read(buf))>0) {
				out.write(buf, 0, rd);
			}
			out.flush();
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			IOHelper.close(in);
			IOHelper.close(out);
		}
	}
	public static InputStream getAssetStream(Context context, String path, int mode) {
		try {
			// The caller owns the returned stream and must close it; the mode is an AssetManager
			// access hint such as streaming or buffered.
			InputStream stream = context.getAssets().open(path, mode);
			return stream;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
}
