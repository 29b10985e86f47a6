package com.brivitra.patientengagement.mychartnow.utilities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.models.NowFeature;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ImageBatchLoader is a simple class to simultaneously load a group of images using the ImageLoader and call a
 * callback to notify when the images are finished loading. If one of the images fails to load, it still counts towards
 * the total images loaded, and the callback is called even if that image hasn't loaded.
 */
public class ImageBatchLoader {
    /**
     * Interface for handling when images have finished loading.
     */
    public interface ImagesLoadedListener {
        /**
         * Indicates that all images have finished loading. Note that if one of the images failed to load, this callback
         * will still be called when all other images have processed.
         */
        void onAllImagesLoaded();
    }

    /**
     * Number of features in the current batch. loadedCount counts those that have loaded, failed
     * or had no URL.
     */
    private int pendingCount;
    private final AtomicInteger loadedCount = new AtomicInteger(0);
    @Nullable
    private final ImagesLoadedListener callback;

    public ImageBatchLoader(@Nullable ImagesLoadedListener callback) {
        reset();
        this.callback = callback;
    }

    private boolean isComplete() {
        // A reset batch (pendingCount 0) reads as complete, so listener calls that arrive after
        // the callback has fired are ignored.
        return pendingCount == 0 || loadedCount.get() >= pendingCount;
    }

    private void reset() {
        pendingCount = 0;
        loadedCount.set(0);
    }

    private final IImageLoaderListener imageListener = new IImageLoaderListener() {
        @Override
        public void onImageLoadFailed(@NonNull IImageDataSource source) {
            // A failure counts as processed, so one broken image cannot keep the callback from
            // firing.
            onImageProcessed();
        }

        @Override
        public void onImageLoaded(@NonNull BitmapDrawable result, @NonNull IImageDataSource source) {
            // Only NowFeature sources keep the bitmap; other sources are still counted.
            if (source instanceof NowFeature) {
                ((NowFeature) source).setCachedImage(result);
            }
            onImageProcessed();
        }
    };

    private synchronized void onImageProcessed() {
        if (isComplete())
            return;
        // Example: with 3 features and one blank URL, the blank one counts at once (1/3). The two
        // loads bring it to 3/3, the counters reset and the callback fires once.
        if (callback != null && loadedCount.incrementAndGet() >= pendingCount) {
            // The last image was processed. Reset the counters, then notify the callback.
            reset();
            callback.onAllImagesLoaded();
        }
    }

    /**
     * Asynchronously loads a group of images. This will call the callback when all of the images have been loaded.
     * Though if one of the images fails to load, this still counts towards the progress and the callback is called even
     * if that image hasn't loaded.
     * @param context The context to load the images with.
     * @param features An array of NowFeature to load the images for.
     */
    public void loadImages(@NonNull Context context, @NonNull ArrayList<NowFeature> features) {
        reset();
        // An empty list fires the callback synchronously and starts no loads.
        pendingCount = features.size();
        if (pendingCount == 0) {
            if (callback != null)
                callback.onAllImagesLoaded();
            return;
        }

        for (NowFeature feature : features) {
            // A feature without an image URL is counted immediately. If every feature lacks one,
            // the callback fires before loadImages returns.
            if (!StringUtils.isNullOrWhiteSpace(feature.getImageURL())) {
                ImageLoader.loadImage(context, feature, imageListener);
            } else {
                onImageProcessed();
            }
        }
    }
}
