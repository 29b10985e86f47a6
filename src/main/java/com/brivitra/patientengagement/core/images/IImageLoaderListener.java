package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

/**
 * Interface for {@link ImageLoader} to return results.
 */
public interface IImageLoaderListener {

    /**
     * Called on a successful image load. Both bitmap and dataSource are guaranteed to be non-null.
     * @param bitmap the loaded bitmap
     * @param dataSource the original dataSource
     */
    void onImageLoaded(@NonNull BitmapDrawable bitmap, @NonNull IImageDataSource dataSource);

    /**
     * Called when an image load fails. parameter is guaranteed to be non-null.
     * @param dataSource the original dataSource.
     */
    void onImageLoadFailed(@NonNull IImageDataSource dataSource);

}
