package epic.mychart.android.library.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import epic.mychart.android.library.custominterfaces.FileRetrievalCallback;
import epic.mychart.android.library.customobjects.AttachmentInfo;
import epic.mychart.android.library.customobjects.ExternalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the device offers (camera, microphone, fingerprint, storage) and file transfers between
 * the app and the device's shared storage.
 */
public final class DeviceUtils
{
    /**
     * Which hardware a video visit lacks.
     */
    public enum OptionsType {
        ALL_HARDWARE_PRESENT,
        NO_CAMERA,
        NO_MICROPHONE,
        NO_CAMERA_OR_MICROPHONE
    }

    /**
     * Told whether a file was saved to the device.
     */
    public interface FileSaveCallback
    {
        /** The file is saved. */
        void onSuccess();

        /** The file could not be saved. */
        void onFailure();
    }

    private DeviceUtils() {
    }

    //region Hardware

    /** @return True if the device has a camera. */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Same as {@link #hasCamera(Context)}. */
    public static boolean isCameraAvailable(Context context) {
        return hasCamera(context);
    }

    /** @return True if a camera can be opened now. */
    @SuppressWarnings("deprecation")
    public static boolean isCameraSupported() {
        return android.hardware.Camera.getNumberOfCameras() > 0;
    }

    /** @return True if photos can be taken: there is a camera to open. */
    public static boolean isImageCaptureSupported() {
        return isCameraSupported();
    }

    /** @return Which hardware a video visit lacks on this device. */
    public static OptionsType getVideoHardwareAvailability(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean camera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        boolean microphone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        if (camera && microphone) {
            return OptionsType.ALL_HARDWARE_PRESENT;
        } else if (camera) {
            return OptionsType.NO_MICROPHONE;
        } else if (microphone) {
            return OptionsType.NO_CAMERA;
        }
        return OptionsType.NO_CAMERA_OR_MICROPHONE;
    }

    /** Same as {@link #getVideoHardwareAvailability(Context)}. */
    public static OptionsType checkHardware(Context context) {
        return getVideoHardwareAvailability(context);
    }

    /** @return True if the device has a fingerprint reader. */
    @SuppressWarnings("deprecation")
    public static boolean hasFingerprintHardware(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (!PermissionHelper.hasPermission(context, Manifest.permission.USE_FINGERPRINT)) {
            return false;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected();
    }

    /** @return True if the device has a fingerprint reader with at least one fingerprint enrolled. */
    @SuppressWarnings("deprecation")
    public static boolean isFingerprintSupported(Context context) {
        if (!hasFingerprintHardware(context)) {
            return false;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /** @return True if shared storage is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //endregion

    //region Files

    /**
     * @return The content's row, moved to its first entry, or null if there is none.
     */
    public static Cursor queryCursor(Uri uri, Context context) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Copies an attachment's content into the app's file storage on a background thread.
     * @param activity The current screen.
     * @param attachment The attachment, whose content is at its URI.
     * @param permanent True to keep the copy, false for a temporary copy removed on logout.
     * @param callback Told on the main thread.
     */
    public static void retrieveFile(final Activity activity, final AttachmentInfo attachment, final boolean permanent,
                                    final FileRetrievalCallback callback) {
        final Context context = activity.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExternalFile copy = ExternalFile.fromUri(context,
                        permanent ? ExternalFile.StorageType.PERMANENT : ExternalFile.StorageType.TEMPORARY, attachment.getUri());
                final AttachmentInfo result = copy == null ? null : new AttachmentInfo(context, copy);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null || TextUtil.isEmpty(result.getFilePath())) {
                            callback.onError(new IOException("Cannot copy " + attachment.getUri()));
                        } else {
                            callback.onSuccess(result);
                        }
                        callback.onComplete(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Saves a copy of a file in the device's Downloads.
     * @param activity The current screen.
     * @param baseName The saved file's name without extension.
     * @param extension The extension, with or without the dot.
     * @param source The file to copy.
     * @param callback Told the outcome.
     */
    public static void saveFile(Activity activity, String baseName, String extension, File source, FileSaveCallback callback) {
        String cleanExtension = extension == null ? "" : extension.startsWith(".") ? extension.substring(1) : extension;
        String cleanName = baseName == null ? "" : baseName.replace("/", "");
        String displayName = TextUtil.isEmpty(cleanExtension) ? cleanName : cleanName + "." + cleanExtension;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(cleanExtension.toLowerCase(java.util.Locale.US));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saveFileToDownloads(displayName, source, callback);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "application/octet-stream" : mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        ContentResolver resolver = activity.getContentResolver();
        Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (target == null) {
            callback.onFailure();
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = resolver.openOutputStream(target);
            if (out == null) {
                throw new IOException("Cannot write " + target);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            TextViewUtils.closeQuietly(out);
            out = null;
            resolver.delete(target, null, null);
            callback.onFailure();
            return;
        } finally {
            TextViewUtils.closeQuietly(in);
            TextViewUtils.closeQuietly(out);
        }
        callback.onSuccess();
    }

    @SuppressWarnings("deprecation")
    private static void saveFileToDownloads(String displayName, File source, FileSaveCallback callback) {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            callback.onFailure();
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new java.io.FileOutputStream(new File(directory, displayName));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            callback.onFailure();
            return;
        } finally {
            TextViewUtils.closeQuietly(in);
            TextViewUtils.closeQuietly(out);
        }
        callback.onSuccess();
    }

    /**
     * Deletes the temporary files made for attachments and photos.
     */
    public static void cleanUp(Context context) {
        File directory = ExternalFile.createStorageDirectory(ExternalFile.StorageType.TEMPORARY);
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.delete()) {
                    Logger.getInstance().logError("Cannot delete " + file);
                }
            }
        }
    }

    /**
     * Called when the login screen shows: the previous session's temporary files are deleted.
     */
    public static void onLoginShown(Activity activity) {
        cleanUp(activity);
    }

    //endregion
}
