package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.util.Size;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.HashSet;

/**
 * Helper utility to load and cache images.
 */
public class ImageLoader {

    //This value is used to limit the maximum image size we download for providers
    private final static Size MAX_PROVIDER_IMAGE_SIZE = new Size(400, 400);
    /**
     * Heap limit in KiB, and the cache gets one eighth of it. For example, a 256 MiB max heap
     * gives 262144, so CACHE_SIZE is 32768.
     */
    private final static int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);
    private final static int CACHE_SIZE = MAX_MEMORY / 8;

    @NonNull
    private static URLImageWebServiceAPI sURLWebServiceAPI = URLImageWebServiceAPI.getApi();
    @NonNull
    private static IBlobImageWebServiceAPI sBlobWebServiceAPI = GeneratedBlobImageWebServiceAPI.getApi();
    @NonNull
    private static LruCache<String, BitmapDrawable> sCache = createCache();
    /**
     * Sources that failed once are remembered for the life of the process. Only
     * resetDependenciesToDefaults clears these sets, so a failed URL or provider ID stays
     * unloadable until then.
     */
    @NonNull
    private static HashSet<String> sInvalidURLs = new HashSet<>();
    @NonNull
    private static HashSet<String> sInvalidProviderIDs = new HashSet<>();

    /**
     * Returns whether or not this image is loadable based on certain attributes of the source.
     *
     * @param imageSource The image source to be loaded from.
     * @return Whether or not the image is accessible.
     */
    public static boolean canLoadImage(@NonNull IImageDataSource imageSource) {
        // With no patient context, a provider image stored on blob always reports false.
        return canLoadImage(imageSource, null);
    }

    /**
     * Returns whether or not this image is loadable based on certain attributes of the source and
     * the provided PatientContext. Blob provider images cannot be loaded without a context.
     *
     * @param loadable Some object that can be loaded as an image.
     * @return Whether or not the image is accessible.
     */
    public static boolean canLoadImage(@NonNull final IImageDataSource loadable, @Nullable final PatientContext context) {
        return isValidImageSource(loadable, context);
    }

    /**
     * Creates an image loader for the image source provided.
     *
     * @param context     the context used to get resources, networking and process results
     * @param source      the source to load from
     * @param loadingCallback the callback called when the image loads (or fails to load)
     *
     * @see #loadImage(Context, IImageDataSource, IImageLoaderListener, PatientContext)
     */
    public static void loadImage(@NonNull final Context context, @NonNull final IImageDataSource source, @NonNull final IImageLoaderListener loadingCallback) {
        loadImage(context, source, loadingCallback, null);
    }

    /**
     * Begins loading an image from the given image source and returns to a listener.
     * <p/>
     * If the source is cacheable, then the image returned will be cached and referred to for later
     * image loading. In the event that the load fails, this method will NOT be able to load any
     * images from the given source in the future. It is therefore recommended that you check
     * {@link #canLoadImage(IImageDataSource)}
     *
     * @param context          the context used to get resources, networking and process results
     * @param source           the source to load from
     * @param loadingCallback the callback called when the image loads (or fails to load)
     * @param patientContext context used for patient-specific urls. Null if no patient is available
     */
    public static void loadImage(@NonNull final Context context, @NonNull final IImageDataSource source, @NonNull final IImageLoaderListener loadingCallback, @Nullable final PatientContext patientContext) {
        // Rejected sources fail synchronously, before any network work.
        if(!canLoadImage(source, patientContext)) {
            loadingCallback.onImageLoadFailed(source);
            return;
        }

        //Try to grab a cached image
        if(source instanceof ICacheableImageDataSource) {
            // The cache key includes the current organization, so the same URL is cached
            // separately per organization.
            String cacheKey = getCacheKey((ICacheableImageDataSource)source);
            if (!StringUtils.isNullOrWhiteSpace(cacheKey)) {
                // A cache hit calls back synchronously and skips the download.
                BitmapDrawable bitmap = sCache.get(cacheKey);
                if (bitmap != null) {
                    loadingCallback.onImageLoaded(bitmap, source);
                    return;
                }
            }
        }

        //Load the image from it's source
        loadImage(context, source, new ILoadingListener() {
            @Override
            public void onSuccess(@NonNull BitmapDrawable bitmap) {
                //If it's a cacheable image, cache the image.
                if(source instanceof ICacheableImageDataSource) {
                    String cacheKey = getCacheKey((ICacheableImageDataSource)source);
                    if(!StringUtils.isNullOrWhiteSpace(cacheKey)) {
                        sCache.put(cacheKey, bitmap);
                    }
                }
                //Load the image!
                loadingCallback.onImageLoaded(bitmap, source);
            }

            @Override
            public void onFailure() {
                //Keep track of any images that failed to download
                if(source instanceof IProviderImageDataSource && ((IProviderImageDataSource)source).hasImageOnBlob()) {
                    sInvalidProviderIDs.add(((IProviderImageDataSource)source).getProviderID());
                } else {
                    sInvalidURLs.add(source.getImageURL());
                }
                loadingCallback.onImageLoadFailed(source);
            }
        }, patientContext);
    }

    /**
     * A cacheable source with no cache key is invalid. Blob provider images need a context whose
     * organization supports PROVIDER_PHOTOS, a non-blank provider ID, and no earlier failure for
     * that ID. Their URL is never checked. All other sources need a valid URL that has not failed
     * before.
     */
    private static boolean isValidImageSource(@NonNull final IImageDataSource source, @Nullable final PatientContext context) {
        if (source instanceof ICacheableImageDataSource) {
            String cacheKey = getCacheKey((ICacheableImageDataSource)source);
            if (StringUtils.isNullOrWhiteSpace(cacheKey)) {
                return false;
            }
        }

        if (source instanceof IProviderImageDataSource && ((IProviderImageDataSource)source).hasImageOnBlob()) {
            return null != context && null != context.getOrganization()
                   && context.getOrganization().isFeatureAvailable(SupportedFeature.PROVIDER_PHOTOS)
                   && !StringUtils.isNullOrWhiteSpace(((IProviderImageDataSource)source).getProviderID())
                   && !sInvalidProviderIDs.contains(((IProviderImageDataSource)source).getProviderID());
        }

        return !StringUtils.isNullOrWhiteSpace(source.getImageURL())
               && URLUtil.isValidUrl(source.getImageURL())
               && !sInvalidURLs.contains(source.getImageURL());
    }

    private static void loadImage(@NonNull final Context context, @NonNull final IImageDataSource source,
                                  @NonNull ILoadingListener loadingCallback, @Nullable PatientContext patientContext) {
        //Either load the blob image, or a regular image
        if (source instanceof IProviderImageDataSource && ((IProviderImageDataSource)source).hasImageOnBlob()) {
            // canLoadImage already rejects blob sources without a context. This branch keeps the
            // private overload from dereferencing null.
            if(patientContext != null) {
                loadProviderBlobImage(context, (IProviderImageDataSource) source, patientContext, loadingCallback);
            } else {
                loadingCallback.onFailure();
            }
        } else {
            loadURLImage(context, source, loadingCallback);
        }
    }

    private static void loadURLImage(@NonNull final Context context, @NonNull final IImageDataSource source,
                                     @NonNull final ILoadingListener loadingCallback) {
        //Download the image from the URL, constraining the size if this is a provider image
        Size desiredSize = (source instanceof IProviderImageDataSource) ? MAX_PROVIDER_IMAGE_SIZE : null;
        final WebService<BitmapUtil.DecodedBitmap> imageService = sURLWebServiceAPI.getURLPhoto(source.getImageURL(), desiredSize);
        OnWebServiceCompleteListener<BitmapUtil.DecodedBitmap> imageCompleteListener = new OnWebServiceCompleteListener<BitmapUtil.DecodedBitmap>() {
            @Override
            public void onWebServiceComplete(BitmapUtil.DecodedBitmap decodedBitmap) {
                if (decodedBitmap == null) {
                    //Fail
                    loadingCallback.onFailure();
                } else {
                    // A DecodedBitmap holds either a bitmap or only a sample size. In the second
                    // case the same URL is downloaded again, with a processor that carries the
                    // first pass so the second decode uses that sample size.
                    if (decodedBitmap.hasBitmap()) {
                        //We're able to create a bitmap
                        BitmapDrawable bitmap = new BitmapDrawable(context.getResources(), decodedBitmap.getBitmap());
                        loadingCallback.onSuccess(bitmap);
                    } else {
                        //We only have a sample size. Go and fetch with that sample size
                        if (decodedBitmap.hasSampleSize()) {

                            // Replacing the processor and complete listener reuses the same
                            // service. The error listener set below still applies to the second
                            // run.
                            imageService.setResponseProcessor(new ImageResponseProcessor(decodedBitmap, desiredSize));
                            imageService.setCompleteListener(new OnWebServiceCompleteListener<BitmapUtil.DecodedBitmap>() {
                                @Override
                                public void onWebServiceComplete(BitmapUtil.DecodedBitmap newDecodedBitmap) {
                                    if (newDecodedBitmap == null || !newDecodedBitmap.hasBitmap()) {
                                        loadingCallback.onFailure();
                                    } else {
                                        loadingCallback.onSuccess(new BitmapDrawable(context.getResources(), newDecodedBitmap.getBitmap()));
                                    }
                                }
                            });
                            imageService.run();
                        } else {
                            loadingCallback.onFailure();
                        }
                    }
                }
            }
        };
        imageService.setCompleteListener(imageCompleteListener);
        imageService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                loadingCallback.onFailure();
            }
        });
        imageService.run();
    }

    private static void loadProviderBlobImage(@NonNull final Context context, @NonNull final IProviderImageDataSource source,
                                              @NonNull final PatientContext patientContext,
                                              @NonNull final ILoadingListener loadingCallback) {
        // The organization ID and external flag come from the source's organization, not from the
        // patient context.
        sBlobWebServiceAPI.getProviderBlobPhoto(patientContext, source.getProviderID(), source.getOrganization().getOrganizationID(), source.getOrganization().isExternal())
            .setCompleteListener(new OnWebServiceCompleteListener<ProviderBlobPhotoResponse>() {
                @Override
                public void onWebServiceComplete(ProviderBlobPhotoResponse response) {
                    if (response != null) {
                        BitmapDrawable bitmap = response.getProviderImage(context);
                        if (bitmap != null) {
                            loadingCallback.onSuccess(bitmap);
                        } else {
                            loadingCallback.onFailure();
                        }
                    } else {
                        loadingCallback.onFailure();
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException wsfe) {
                    loadingCallback.onFailure();
                }
            }).run();
    }

    @Nullable
    static String getCacheKey(@NonNull ICacheableImageDataSource source) {
        // The organization is taken from the global ContextProvider, not from the patientContext
        // passed to loadImage.
        String orgId = ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null
                       ? ContextProvider.get().getContext().getOrganization().getIdentifier()
                       : null;
        if (source instanceof IProviderImageDataSource && ((IProviderImageDataSource)source).hasImageOnBlob()) {
            String customCacheKey;
            if (StringUtils.isNullOrWhiteSpace(((IProviderImageDataSource)source).getProviderID())) {
                return null;
            }
            // External organizations are keyed by their own organization ID. This keeps equal
            // provider IDs from different organizations apart.
            if (((IProviderImageDataSource)source).getOrganization().isExternal()) {
                orgId = ((IProviderImageDataSource)source).getOrganization().getOrganizationID();
            }

            // With no organization ID the key is null, and a blob provider image is then treated
            // as not loadable. For example, org "A1" and provider "42" give "ORG|A1|Provider|42".
            if (!StringUtils.isNullOrWhiteSpace(orgId)) {
                customCacheKey = getCacheKeyPrefixForOrganizationID(orgId) + "Provider|"
                                 + ((IProviderImageDataSource)source).getProviderID();
                return customCacheKey;
            } else {
                return null;
            }
        } else {
            String imageURL = source.getImageURL();
            if (StringUtils.isNullOrWhiteSpace(imageURL)) {
                return null;
            }
            if (!StringUtils.isNullOrWhiteSpace(orgId)) {
                return getCacheKeyPrefixForOrganizationID(orgId) + source.getImageURL();
            } else {
                // Without an organization, the raw URL is the key.
                return source.getImageURL();
            }
        }
    }

    @NonNull
    private static String getCacheKeyPrefixForOrganizationID(@NonNull String organizationID) {
        return "ORG|" + organizationID + "|";
    }

    @NonNull
    private static LruCache<String, BitmapDrawable> createCache() {
        return new LruCache<String, BitmapDrawable>(CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap() == null ? 0 : value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    //region - Overridable dependencies for UT

    static void setURLServiceAPI(@NonNull URLImageWebServiceAPI sURLWebServiceAPI) {
        ImageLoader.sURLWebServiceAPI = sURLWebServiceAPI;
    }

    static void setBlobServiceAPI(@NonNull IBlobImageWebServiceAPI sBlobWebServiceAPI) {
        ImageLoader.sBlobWebServiceAPI = sBlobWebServiceAPI;
    }

    static void setCache(@NonNull LruCache<String, BitmapDrawable> sCache) {
        ImageLoader.sCache = sCache;
    }

    static void setInvalidURLSet(@NonNull HashSet<String> sInvalidURLs) {
        ImageLoader.sInvalidURLs = sInvalidURLs;
    }

    static void setInvalidProvidersSet(@NonNull HashSet<String> sInvalidProviderIDs) {
        ImageLoader.sInvalidProviderIDs = sInvalidProviderIDs;
    }

    /**
     * Also empties the cache and both failure sets, so earlier failures become loadable again.
     */
    static void resetDependenciesToDefaults() {
        ImageLoader.sURLWebServiceAPI = URLImageWebServiceAPI.getApi();
        ImageLoader.sBlobWebServiceAPI = GeneratedBlobImageWebServiceAPI.getApi();
        ImageLoader.sCache = createCache();
        sInvalidURLs = new HashSet<>();
        sInvalidProviderIDs = new HashSet<>();
    }

    //endregion

    private interface ILoadingListener {
        /**
         * Each load calls exactly one of these methods, exactly once.
         */
        void onSuccess(@NonNull BitmapDrawable bitmap);

        void onFailure();
    }

}
