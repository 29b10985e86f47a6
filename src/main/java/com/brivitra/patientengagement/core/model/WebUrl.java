/*
 * Carries a URL returned by a web service, along with a launch mode and a list of allowed hosts.
 * Gson fills it from JSON, and it can pass between components as a Parcelable. Callers can check
 * whether the URL's host is in the allowed list and whether the URL is well formed, including
 * whether its percent escapes are complete.
 */
package com.brivitra.patientengagement.core.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WebUrl implements Parcelable {

    @SerializedName("Url")
    @Nullable
    private String _url;

    @SerializedName("LaunchMode")
    @Nullable
    private String _launchMode;

    @SerializedName("whitelistedDomains")
    @Nullable
    private List<String> _allowedHosts;

    public String getUrl() {
        return _url;
    }

    public List<String> getAllowedHosts() {
        return _allowedHosts;
    }

    public boolean isHostInAllowedList() {
        // Compares the parsed host with each allowed entry, ignoring case. A subdomain of an
        // allowed host does not match, and a null list gives false.
        Uri uri = Uri.parse(_url);
        String encodeUrl = uri.getHost();
        if (_allowedHosts != null) {
            for (String allowedHost : _allowedHosts) {
                if (allowedHost.equalsIgnoreCase(encodeUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Uri getUri() {
        return Uri.parse(_url);
    }

    public boolean hasValidUrl() {
        // Both the platform URL check and the percent-escape scan must pass.
        return URLUtil.isValidUrl(this._url) && verifyURLEncoding(_url);
    }

    /**
     * Parcelable Implementation
     */
    private WebUrl(Parcel in) {
        // Field order must mirror writeToParcel.
        _url = in.readString();
        _launchMode = in.readString();
        _allowedHosts = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_url);
        out.writeString(_launchMode);
        out.writeStringList(_allowedHosts);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public WebUrl createFromParcel(Parcel in) {
            return new WebUrl(in);
        }

        public WebUrl[] newArray(int size) {
            return new WebUrl[size];
        }
    };

    // Every '%' must be followed by two hex digits
    private static boolean verifyURLEncoding(String url) {
        final int length = url.length();
        if (length == 0) {
            return false;
        }
        // Jumps from one '%' to the next. For "a%2Fb", the '%' at index 1 passes with '2' and 'F',
        // the search resumes at 3, finds no more and returns true. "a%2" fails because its '%'
        // sits within the last two positions.
        int i = url.indexOf('%');
        while (i >= 0 && i < length) {
            if (i >= length - 2) {
                return false;
            } else if (!validEncodedBtye((byte)url.charAt(++i))) {
                return false;
            } else if (!validEncodedBtye((byte)url.charAt(++i))) {
                return false;
            }
            i = url.indexOf('%', i);
        }
        return true;
    }

    /**
     * Accepts only ASCII digits and hex letters in either case.
     */
    private static boolean validEncodedBtye(byte b) {
        return (b >= '0' && b <= '9') ||
               (b >= 'A' && b <= 'F') ||
               (b >= 'a' && b <= 'f'); // a-f
    }
}
