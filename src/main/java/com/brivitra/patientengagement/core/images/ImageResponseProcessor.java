package com.brivitra.patientengagement.core.images;

import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * An IWebResponseProcessor for processing InputStreams into Bitmaps
 */
class ImageResponseProcessor implements IWebResponseProcessor<BitmapUtil.DecodedBitmap> {

    private static final String MIME_TYPE_IMAGE = "image/*";
    @NonNull
    private final Size _desiredSize;
    @Nullable
    private BitmapUtil.DecodedBitmap _partiallyDecodedBitmap;

    /**
     * Stores 0x0 in place of null, so getResponse can always read a width and height.
     */
    ImageResponseProcessor(@Nullable Size desiredSize) {
        if (desiredSize != null) {
            this._desiredSize = desiredSize;
        } else {
            this._desiredSize = new Size(0, 0);
        }
    }

    /**
     * Used for the second pass. It carries the sample size found by the first decode.
     */
    ImageResponseProcessor(@NonNull BitmapUtil.DecodedBitmap partialBitmap, @Nullable Size desiredSize) {
        this(desiredSize);
        this._partiallyDecodedBitmap = partialBitmap;
    }

    /**
     * Set the response type - does nothing, since this method is not applicable to this class
     *
     * @param responseType the class of the response
     */
    @Override
    public void setResponseType(Class<BitmapUtil.DecodedBitmap> responseType) {
    }

    /**
     * Process the response - Returns a DecodedBitmap with either the Bitmap or a sample size
     *
     * @param responseStream the input stream to read from
     * @param headers        the headers received from the response
     * @return The decoded bitmap
     * @throws WebServiceFailedException if the image could not be decoded
     */
    @Override
    public BitmapUtil.DecodedBitmap getResponse(InputStream responseStream, Map<String, List<String>> headers) throws WebServiceFailedException {
        BitmapUtil.DecodedBitmap bitmap;
        try {
            // Reads through a 16384-byte buffer. Any decoder exception is wrapped as
            // ResponseParsingError, so it reaches the service's error listener.
            bitmap = BitmapUtil.decodeBitmapStream(new BufferedInputStream(responseStream, 16384),
                                                   _desiredSize.getWidth(), _desiredSize.getHeight(),
                                                   _partiallyDecodedBitmap);
        } catch (Exception ex) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, ex);
        }
        // A null decode is also reported as a parse error, so this method never returns null.
        if(bitmap == null) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, "Image could not be decoded");
        }
        return bitmap;
    }

    /**
     * Get the mime type for the stream - always returns 'image/*'
     *
     * @return the mime type 'image/*'
     */
    @Override
    public String getMimeType() {
        return MIME_TYPE_IMAGE;
    }
}
