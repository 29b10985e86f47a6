package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public final class BitmapUtils
{
    private BitmapUtils() {
    }

    /**
     * @return The bitmap scaled to the height, keeping its aspect ratio; null for null.
     */
    public static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        if (bitmap == null || bitmap.getHeight() == 0 || height <= 0) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * (height / (float) bitmap.getHeight())));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
