/*
 * Adapts the library's ImageSource and ImageLoadListener to the shared core loader. load wraps the
 * source's URL in an IImageDataSource and relays success or failure back to the listener with the
 * caller's own source. loadOrganizationImage builds such a source from a LogoProvider's full logo
 * URL.
 */
package epic.mychart.android.library.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;

/**
 * Loads logos and other images of the library through the shared image loader, which caches
 * them and remembers the URLs that failed.
 */
public final class ImageLoader
{
    private ImageLoader()
    {
    }

    /**
     * Loads an organization's logo.
     *
     * @param context  The context.
     * @param provider The owner of the logo.
     * @param listener Told of the loaded image or of the failure.
     */
    public static void loadOrganizationImage(Context context, LogoProvider provider, ImageLoadListener listener)
    {
        // The URL is read once here, so later changes to the provider do not affect this load. A
        // null provider yields a null URL.
        final String url = provider == null ? null : provider.getLogoImageUrl();
        load(context, new ImageSource()
        {
            @Override
            public String getImageUrl()
            {
                return url;
            }
        }, listener);
    }

    /**
     * Loads the image of a source.
     *
     * @param context  The context.
     * @param source   The image's source.
     * @param listener Told of the loaded image or of the failure.
     */
    public static void load(Context context, final ImageSource source, final ImageLoadListener listener)
    {
        // The source must not be null. Its URL is captured once, before the asynchronous load
        // starts.
        final String url = source.getImageUrl();
        IImageDataSource dataSource = new IImageDataSource()
        {
            @NonNull
            @Override
            public String getImageURL()
            {
                // The core data source is marked non-null, so a missing URL is passed on as an
                // empty string.
                return url == null ? "" : url;
            }
        };

        com.brivitra.patientengagement.core.images.ImageLoader.loadImage(context, dataSource, new IImageLoaderListener()
        {
            @Override
            public void onImageLoaded(@NonNull BitmapDrawable bitmap, @NonNull IImageDataSource dataSource)
            {
                // The listener gets the caller's source rather than the core data source, so it
                // can match the result to its request.
                listener.onImageLoaded(bitmap, source);
            }

            @Override
            public void onImageLoadFailed(@NonNull IImageDataSource dataSource)
            {
                listener.onImageLoadFailed(source);
            }
        });
    }
}
