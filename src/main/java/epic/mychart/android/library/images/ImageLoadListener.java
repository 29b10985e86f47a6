package epic.mychart.android.library.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * Receives the outcome of an image load.
 */
public interface ImageLoadListener
{
    /**
     * Called with the loaded image.
     *
     * @param image  The image.
     * @param source Where the image was loaded from.
     */
    void onImageLoaded(BitmapDrawable image, ImageSource source);

    /**
     * Called when the image could not be loaded.
     *
     * @param source Where the image was to be loaded from.
     */
    void onImageLoadFailed(ImageSource source);
}
