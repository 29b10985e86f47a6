/*
 * Holds the provider photo as either raw bytes or Base64 text, and getProviderImage turns
 * whichever field is present into a drawable.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

class ProviderBlobPhotoResponse {

    @SerializedName("ProviderPhoto")
    @Nullable
    private byte[] _providerPhoto;

    @SerializedName("ProviderPhotoBase64")
    @Nullable
    private String _providerPhotoBase64;

    @Nullable
    BitmapDrawable getProviderImage(Context context) {
        byte[] providerPhotoData;
        // When both fields are set, the Base64 text wins. Whitespace-only text counts as absent,
        // so the raw bytes are used instead.
        if (!StringUtils.isNullOrWhiteSpace(_providerPhotoBase64)) {
            providerPhotoData = Base64.decode(_providerPhotoBase64, Base64.DEFAULT);
        } else if (_providerPhoto != null) {
            providerPhotoData = _providerPhoto;
        } else {
            return null;
        }
        // decodeByteArray returns null for bytes it cannot decode, so a missing photo and an
        // undecodable one both yield null, which ImageLoader treats as a failure.
        Bitmap bm = BitmapFactory.decodeByteArray(providerPhotoData, 0, providerPhotoData.length);
        if (bm == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bm);
    }
}
