package epic.mychart.android.library.customobjects;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import epic.mychart.android.library.utilities.FileUtils;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Wrapper for java.io.File that helps provide "safer" file sharing with API 24+
 */

public class ExternalFile implements Parcelable {

    private Uri fileUri;
    private Uri providerUri;
    private File file;

    /**
     * Describes the directory this file is stored in
     */
    public enum StorageType {
        PERMANENT { String getChildPath() { return "mychartperm"; } },
        TEMPORARY { String getChildPath() { return "mycharttemp"; } };

        abstract String getChildPath();
    }

    public static final Parcelable.Creator<ExternalFile> CREATOR = new Parcelable.Creator<ExternalFile>() {
        @Override
        public ExternalFile createFromParcel(Parcel source) {
            return new ExternalFile(source);
        }

        @Override
        public ExternalFile[] newArray(int size) {
            return new ExternalFile[size];
        }
    };

    protected ExternalFile(Parcel source) {
        file = (File)source.readSerializable();
        fileUri = source.readParcelable(Uri.class.getClassLoader());
        providerUri = source.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeSerializable(file);
        dest.writeParcelable(fileUri, flag);
        dest.writeParcelable(providerUri, flag);
    }

    /**
     * Creates a directory for physically storing our files in the app's own file storage
     * @return the File reference to the newly created directory
     */
    public static File createStorageDirectory(@NonNull StorageType storageType) {
        File targetDirectory = new File(PreferenceStore.getContext().getFilesDir(), storageType.getChildPath());
        targetDirectory.mkdirs();
        return targetDirectory;
    }

    /**
     * Creates a File and copies the data from the given Uri into that File
     *
     * @param context The Context to use for access.
     * @param storageType The StorageType to use for the new File
     * @param sourceUri The Uri where the file data is taken from
     */
    public static ExternalFile fromUri(@NonNull Context context, @NonNull StorageType storageType, @NonNull Uri sourceUri) {

        String extension = FileUtils.getExtension(context, sourceUri);
        ExternalFile externalFile = new ExternalFile(storageType, extension);

        if (!externalFile.isAvailable() ) {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();
        AssetFileDescriptor fileDescriptor = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            fileDescriptor = resolver.openAssetFileDescriptor(sourceUri, "r");
            if (fileDescriptor == null) {
                return null;
            }
            inputStream = fileDescriptor.createInputStream();
            outputStream = new FileOutputStream(externalFile.getFile());

            boolean queryCompressed = extension.equalsIgnoreCase("jpeg") ||
                    extension.equalsIgnoreCase("jpg");
            boolean imageCompressed = extension.equalsIgnoreCase("png");

            boolean compressed = false;

            if (queryCompressed || imageCompressed) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                compressed = bitmap != null &&
                        bitmap.compress(queryCompressed ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                                25, outputStream);
            }

            if (!compressed && (queryCompressed || imageCompressed)) {
                TextViewUtils.closeQuietly(outputStream);
                TextViewUtils.closeQuietly(inputStream);
                TextViewUtils.closeQuietly(fileDescriptor);
                outputStream = null;
                inputStream = null;
                fileDescriptor = resolver.openAssetFileDescriptor(sourceUri, "r");
                if (fileDescriptor == null) {
                    return null;
                }
                inputStream = fileDescriptor.createInputStream();
                outputStream = new FileOutputStream(externalFile.getFile());
            }

            if (!compressed) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

        } catch (IOException e) {
            return null;
        } finally {
            TextViewUtils.closeQuietly(outputStream);
            TextViewUtils.closeQuietly(inputStream);
            TextViewUtils.closeQuietly(fileDescriptor);
        }

        return externalFile;
    }

    /**
     * Creates a File with the given StorageType and extension.  If extension is empty or null,
     * the resulting filename will have no extension.  The filename will be the string representation
     * of the current time since epoch in milliseconds.  The actual file is created, but it will be
     * empty.
     *
     * @param storageType The type of storage to use for the File
     * @param extension The extension to append to the File's filename
     */
    public ExternalFile(@NonNull StorageType storageType, String extension) {

        extension = TextUtil.isEmpty(extension) ? "" : "." + TextUtil.toLowerSafe(extension.trim());

        File directory = createStorageDirectory(storageType);
        String filename = System.currentTimeMillis() + extension;

        File file = new File(directory, filename);
        try {
            file.createNewFile();
            this.file = file;
        } catch (IOException e) {
            this.file = null;
        }
    }

    public boolean isAvailable() {
        return file != null;
    }

    /**
     * Provides access to the File represented by this reference
     *
     * @return The File represented by this ExternalFile
     */
    public File getFile() {
        return file;
    }

    /**
     * Gets a Uri that represents the physical File on the system
     *
     * WARNING: USING THIS AS AN EXTERNAL REFERENCE IS UNSAFE FOR API >= 24
     * @see ExternalFile#getContentUri(Context)
     * @return the file:// path for the file
     */
    Uri getFileUri() {
        if (file == null) {
            return null;
        }

        if (fileUri == null) {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    public Uri getContentUri(@NonNull Context context) {
        if (file == null) {
            return null;
        }

        if (android.os.Build.VERSION.SDK_INT < 24) {
            return getFileUri();
        }

        if (providerUri == null) {
            providerUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file);
        }
        return providerUri;
    }
}
