package com.brivitra.patientengagement.core.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.opengl.GLES10;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Provides utilities for interacting with {@link Bitmap} objects.
 */
public class BitmapUtil {

    private BitmapUtil() {

    }

    /**
     * Decodes a stream of data from the provided {@link InputStream} into a {@link Bitmap} object,
     * downsizing the result as needed to meet the maximum required dimensions.
     * @param bitmapStream The {@link InputStream} to use for decoding the bitmap.
     * @param maxWidth The maximum width the bitmap can be, in pixels.
     * @param maxHeight The maximum height the bitmap can be, in pixels.
     * @param previouslyDecodedBitmap A {@link DecodedBitmap} object containing data on whether this stream has previously been decoded,
     *                                and what the sample size for that previous decoding was (if so).
     * @return A {@link DecodedBitmap} object containing the decoded {@link Bitmap}, or only the sample size if the
     *         stream could not be reset after reading its bounds.
     * @throws IOException If an exception in processing the {@link InputStream} occurs.
     */
    public static DecodedBitmap decodeBitmapStream(final InputStream bitmapStream, final int maxWidth, final int maxHeight, DecodedBitmap previouslyDecodedBitmap) throws IOException {
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The bounds pass runs only when no earlier sample size is given. Otherwise the stream is
        // decoded directly, so the caller must pass it positioned at the start of the image.
        if (previouslyDecodedBitmap == null || !previouslyDecodedBitmap.hasSampleSize()) {
            // The read limit is the byte count available right now. If the bounds pass reads past
            // it, reset below throws and only the sample size is returned.
            if (bitmapStream.markSupported()) {
                // Mark the beginning of the stream so this will work for all InputStreams without needing the caller to do this
                bitmapStream.mark(bitmapStream.available());
            }
            int sampleSize = 1;
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bitmapStream, null, bitmapOptions);
            // A dimension of -1 means the header could not be decoded. Null is returned, not a
            // DecodedBitmap.
            if (bitmapOptions.outHeight == -1 || bitmapOptions.outWidth == -1) {
                return null;
            } else if (maxWidth > 0 || maxHeight > 0) {
                if (maxWidth > 0) {
                    sampleSize = getMaxSampleSize(bitmapOptions.outWidth, maxWidth);
                } else {
                    sampleSize = Integer.MAX_VALUE;
                }
                if (maxHeight > 0) {
                    // The smaller sample keeps both dimensions at or above their limits.
                    sampleSize = Math.min(getMaxSampleSize(bitmapOptions.outHeight, maxHeight), sampleSize);
                }
            }
            final int maxSize = getMaxBitmapSize();
            // Raising the sample to the texture limit overrides the requested size. Example: a
            // width of 5000 with a limit of 4096 needs at least 2, giving 2500.
            sampleSize = Math.max(getMinSampleSize(bitmapOptions.outWidth, maxSize), sampleSize);
            sampleSize = Math.max(getMinSampleSize(bitmapOptions.outHeight, maxSize), sampleSize);
            // This has a sample size but no bitmap. It is what gets returned if the stream cannot
            // be reset.
            previouslyDecodedBitmap = new DecodedBitmap(sampleSize, null);
            try {
                // Reset the InputStream if possible so future consumers of this InputStream don't have to worry about resetting it
                bitmapStream.reset();
            } catch (IOException exception) {
                // The stream can't be read again, so return only the sample size
                return previouslyDecodedBitmap;
            }
            // Without this, the second decode would return only bounds again.
            bitmapOptions.inJustDecodeBounds = false;
        }
        bitmapOptions.inSampleSize = previouslyDecodedBitmap.getSampleSize();
        return new DecodedBitmap(previouslyDecodedBitmap.getSampleSize(), BitmapFactory.decodeStream(bitmapStream, null, bitmapOptions));
    }

    /**
     * Returns a sampling size for use in {@link BitmapFactory.Options} objects based on a dimension length and a specified maximum size.
     * It will always be a power of 2.
     * @param boundLength The dimension length considered (width, height, etc.)
     * @param maxSize The maximum size that the final sampled value will achieve.
     * @return An integer sample size for use in {@link BitmapFactory.Options} objects
     */
    private static int getMaxSampleSize(final int boundLength, final int maxSize) {
        // This is the largest power of two that keeps the sampled length at or above maxSize.
        // Example: 3000 with maxSize 1000 gives 2 (1500). 4000 with maxSize 1000 gives 4 (1000).
        int sampleSize = 1;
        if (maxSize > 0 && boundLength > maxSize) {
            int halfLength = boundLength / 2;
            while (halfLength / sampleSize >= maxSize) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Returns a sampling size for use in {@link BitmapFactory.Options} objects based on a dimension length and a specified minimum size.
     * It will always be a power of 2.
     * @param boundLength The dimension length considered (width, height, etc.)
     * @param minSize The minimum size that the image can be sampled down to. The sampled image should be smaller than or equal to this.
     * @return An integer sample size for use in {@link BitmapFactory.Options} objects
     */
    private static int getMinSampleSize(final int boundLength, final int minSize) {
        int sampleSize = 1;
        if (minSize > 0 && boundLength > minSize) {
            // This is the smallest power of two that brings the length to maxSize or below.
            // Example: 9000 with maxSize 4096 gives 4 (2250).
            while (boundLength / sampleSize > minSize) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Used when GL cannot report a texture size.
     */
    private static final int DEVICE_MIN_BITMAP_SIZE = 1024;

    /**
     * Gets the maximum size of a bitmap that can be decoded on the device.
     * @return The maximum size of a bitmap that can be decoded on the device in pixels.
     */
    private static int getMaxBitmapSize() {
        // Determine the max size of a bitmap allowed on the device
        final EGL10 egl = (EGL10) EGLContext.getEGL();
        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        final int[] version = new int[2];
        egl.eglInitialize(display, version);

        final int[] configAttributes =
                {
                        EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                        EGL10.EGL_LEVEL, 0,
                        EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                        EGL10.EGL_NONE
                };

        final EGLConfig[] csidlConfigs = new EGLConfig[1];
        int[] configsCount = new int[1];
        egl.eglChooseConfig(display, configAttributes, csidlConfigs, 1, configsCount);

        // No matching config means no context can be made for the query.
        if (configsCount[0] == 0) {
            //Fall back to a minimum size if no EGLConfig found
            return DEVICE_MIN_BITMAP_SIZE;
        }

        final EGLConfig config = csidlConfigs[0];
        final int[] surfAttribs = {
                EGL10.EGL_WIDTH, 64,
                EGL10.EGL_HEIGHT, 64,
                EGL10.EGL_NONE
        };
        final EGLSurface surf = egl.eglCreatePbufferSurface(display, config, surfAttribs);

        final int[] contextAttribList = {0x3098, 1, EGL10.EGL_NONE};
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttribList);

        egl.eglMakeCurrent(display, surf, surf, context);

        final int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        // The context is released from this thread before the surface and context are destroyed.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surf);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);


        // A result of 0 means the query returned nothing usable.
        if (maxTextureSize[0] == 0) {
            return DEVICE_MIN_BITMAP_SIZE;
        } else {
            return maxTextureSize[0];
        }
    }

    /**
     * Decodes to roughly a size by size square.
     */
    public static Bitmap decodeBitmap(final byte[] maskData, final int size) {
        return decodeBitmap(maskData, size, size);
    }

    private static Bitmap decodeBitmap(final byte[] maskData, final int width, final int height) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(maskData));
            ImageDecoder.OnHeaderDecodedListener listener = new ImageDecoder.OnHeaderDecodedListener() {
                @Override
                public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info, @NonNull ImageDecoder.Source source) {
                    // The larger ratio is used so both sides end up at or under the target.
                    // Example: 400x300 with size 100 gives max(4, 3) = 4, which decodes to 100x75.
                    // An image smaller than the target gets a sample size of 1.
                    decoder.setTargetSampleSize(Math.max(1, Math.max(info.getSize().getWidth() / (width), info.getSize().getHeight() / (height))));
                }
            };
            try {
                return ImageDecoder.decodeBitmap(source, listener);
            } catch (IOException exception) {
                // A decode failure returns null instead of throwing.
                return null;
            }
        } else {
            final BitmapFactory.Options maskOptions = new BitmapFactory.Options();
            maskOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(maskData, 0, maskData.length, maskOptions);
            // This uses the same ratio rule as the ImageDecoder branch. BitmapFactory treats
            // values below 1 as 1.
            maskOptions.inSampleSize = Math.max(maskOptions.outWidth / width, maskOptions.outHeight / height);
            maskOptions.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(maskData, 0, maskData.length, maskOptions);
        }
    }

    /**
     * A sample size below 1 means none was computed. The bitmap is null when the stream could not
     * be reset for the full decode.
     */
    public static class DecodedBitmap {
        private final int _sampleSize;
        private final Bitmap _bitmap;

        DecodedBitmap(final int sampleSize, final Bitmap bitmap) {
            _sampleSize = sampleSize;
            _bitmap = bitmap;
        }

        public boolean hasSampleSize() {
            return _sampleSize >= 1;
        }

        int getSampleSize() {
            return _sampleSize;
        }

        public Bitmap getBitmap() {
            return _bitmap;
        }

        public boolean hasBitmap() {
            return _bitmap != null;
        }
    }
}
