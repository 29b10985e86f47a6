/*
 * Finds the file extension for a content URI. It asks the content resolver for the MIME type and
 * maps it through the platform's MimeTypeMap. If that fails, it parses the last path segment.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * File name helpers.
 */
public final class FileUtils
{
    private FileUtils() {
    }

    /**
     * @return The extension of the content at the URI, without the dot: from its MIME type, else
     * from its path; "" when neither tells.
     */
    public static String getExtension(Context context, Uri uri) {
        // The MIME type is preferred because content URIs often have no extension in their path.
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (!TextUtil.isEmpty(extension)) {
                return extension;
            }
        }
        String path = uri.getLastPathSegment();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            // A trailing dot does not count: "report." returns "", and "scan.PDF" returns "pdf".
            // Lowercasing uses Locale.US, so the result does not depend on the device's language.
            if (dot >= 0 && dot < path.length() - 1) {
                return path.substring(dot + 1).toLowerCase(Locale.US);
            }
        }
        return "";
    }
}
