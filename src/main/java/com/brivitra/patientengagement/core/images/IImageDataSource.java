package com.brivitra.patientengagement.core.images;

import androidx.annotation.NonNull;

/**
 * An object that can be loaded and cached via the {@link ImageLoader}.
 */
public interface IImageDataSource {

    /**
     * Gets the URL of this image to be loaded
     *
     * @return The String URL of this image.
     */
    @NonNull
    String getImageURL();

}
