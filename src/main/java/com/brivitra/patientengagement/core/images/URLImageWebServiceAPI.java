package com.brivitra.patientengagement.core.images;

import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;

/**
 * An API for downloading images from an arbitrary URL.
 */
class URLImageWebServiceAPI {

    private static URLImageWebServiceAPI _instance;

    /**
     * Return a singleton instance of this webservice API.
     *
     * @return URLImageWebServiceAPI instance
     */
    static URLImageWebServiceAPI getApi() {
        // Lazily creates one shared instance on first call.
        if (null == _instance) {
            _instance = new URLImageWebServiceAPI();
        }
        return _instance;
    }

    /**
     * Get a web service that will get a photo from the url. The resulting image will be sized to a
     * maximum of the desiredSize. If desiredSize is null, then the resulting image will be the same
     * size as the original
     *
     * @param url         the url to download the photo from
     * @param desiredSize the maximum (inclusive) of the desired image. If null, the resulting image
     *                    will be the size of the original.
     * @return a web service that will get a photo from a url
     */
    @NonNull
    WebService<BitmapUtil.DecodedBitmap> getURLPhoto(@NonNull String url, @Nullable Size desiredSize) {
        // A new service is built on each call. ImageLoader reconfigures and re-runs this same
        // instance for the second decode pass.
        WebService<BitmapUtil.DecodedBitmap> service = new WebService<>();
        service.setUrl(url);
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());

        // A plain GET with only a user agent. Unlike the blob request, it sets no authorization,
        // locale or device headers.
        service.setRequestProcessor(new GetRequestProcessor());
        // The first pass may return only a sample size instead of a bitmap.
        service.setResponseProcessor(new ImageResponseProcessor(desiredSize));

        return service;
    }
}
