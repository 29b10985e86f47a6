package com.brivitra.patientengagement.core.images;

/**
 * An image source whose loaded image ImageLoader keeps in its memory cache, keyed by the current
 * organization and the image's url or provider.
 */
public interface ICacheableImageDataSource extends IImageDataSource {
}
