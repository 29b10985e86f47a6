/*
 * Builds the Intents that hand work to other apps: viewing a URI, taking a photo or video, picking
 * content, and cropping an image. Each factory returns an Intent that is ready for the caller to
 * start. None of them starts an activity. Only createCropIntent checks that some app can handle
 * its Intent, and it returns null when none can. Only createCropIntent writes to caller state: it
 * records the output file in the caller's map so that the result can be matched back to it later.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import epic.mychart.android.library.customobjects.AttachmentInfo;
import epic.mychart.android.library.customobjects.ExternalFile;

import java.util.Map;

/**
 * Builds the intents that open links and files in other apps and that take or pick photos,
 * videos and files.
 */
public final class FileIntentFactory
{
    private FileIntentFactory() {
    }

    /**
     * @return An intent that opens the URI in the app that handles it (browser, dialer, mail,
     * store, ...), with the given MIME type when there is one.
     */
    public static Intent createIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An empty or null MIME type sets only the data, so the receiving app infers the type from
        // the URI.
        if (TextUtil.isEmpty(mimeType)) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, mimeType);
        }
        // A tel: URI becomes ACTION_DIAL, which opens the dialer with the number filled in but
        // does not call. A mailto: URI becomes ACTION_SENDTO, which opens a mail app to compose a
        // message. Every other scheme stays ACTION_VIEW.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && "tel".equals(uri.getScheme())) {
            intent.setAction(Intent.ACTION_DIAL);
        } else if ("mailto".equals(uri.getScheme())) {
            intent.setAction(Intent.ACTION_SENDTO);
        }
        return intent;
    }

    /** @return An intent that opens the URL in the app that handles it. */
    public static Intent createIntent(String url) {
        return createIntent(Uri.parse(url), null);
    }

    /** @return An intent that shows the URI's content, readable by the receiving app. */
    public static Intent createViewIntent(Uri uri, String mimeType) {
        Intent intent = createIntent(uri, mimeType);
        // The read grant lets the receiving app open a content URI that belongs to this app, for
        // the life of that activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** @return An intent that takes a photo into the URI. */
    public static Intent createImageCaptureIntent(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The camera app writes the photo into the URI, so it needs write access as well as read
        // access.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Same as {@link #createImageCaptureIntent(Uri)}. */
    public static Intent createCameraIntent(Uri output) {
        return createImageCaptureIntent(output);
    }

    /**
     * @param sizeLimit The largest video in bytes, or a negative number for no limit.
     * @return An intent that records a video.
     */
    public static Intent createVideoCaptureIntent(long sizeLimit) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // A limit of zero is still sent as a limit. Only a negative value leaves the extra out,
        // and then the camera app uses its own default.
        if (sizeLimit >= 0) {
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
        }
        return intent;
    }

    private static Intent createContentIntent(String type, String[] mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        if (mimeTypes != null && mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        return intent;
    }

    /** @return An intent that picks an image of one of the MIME types. */
    public static Intent createImagePickIntent(String[] mimeTypes) {
        return createContentIntent("image/*", mimeTypes);
    }

    /** @return An intent that picks an image. */
    public static Intent createPickIntent() {
        return createContentIntent("image/*", null);
    }

    /** @return An intent that picks a video of one of the MIME types. */
    public static Intent createVideoPickIntent(String[] mimeTypes) {
        return createContentIntent("video/*", mimeTypes);
    }

    /** @return An intent that picks any file. */
    public static Intent createFilePickIntent() {
        return createContentIntent("*/*", null);
    }

    /**
     * @return An intent that crops an image to the given size into a new file, or null when no
     * app crops images or no file can be made. The new file is added to the map by its URI.
     */
    public static Intent createCropIntent(Context context, AttachmentInfo image, int width, int height,
                                          Map<String, ExternalFile> files) {
        // The output file is checked before the Intent is built, so unavailable storage gives null
        // and no Intent.
        ExternalFile output = new ExternalFile(ExternalFile.StorageType.PERMANENT, "jpg");
        if (!output.isAvailable()) {
            return null;
        }
        Uri outputUri = output.getContentUri(context);
        // This crop action is a plain string that only some apps handle, which is why the Intent
        // is resolved below before it is returned.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(image.getContentUri(context), "image/*");
        intent.putExtra("crop", "true");
        // The same width and height set both the crop's aspect ratio and the output size. For
        // example, 200 and 100 give a 2:1 crop frame that is scaled to 200 by 100 pixels.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // If no activity handles the action, the result is null and the map is left unchanged.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        // The map is keyed by the URI string. The caller can then find the ExternalFile when the
        // crop result comes back.
        files.put(outputUri.toString(), output);
        return intent;
    }
}
