/*
 * Gathers the path, the size in kilobytes, the upper-case extension and the display name of a file
 * wrapped by an ExternalFile so that it can be attached. The constructor fills all of these at
 * once. It reads them first from a content-resolver cursor for the file's Uri and, when no cursor
 * comes back, from the java.io.File itself. After construction only the attachment type can
 * change, and both Uri getters read through to the wrapped ExternalFile.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.DeviceUtils;

import java.util.Locale;

/**
 * A class that holds information about a file that is to be attached.
 */
public class AttachmentInfo {
    private String filePath = "";
    /**
     * Starts at -1, but both constructor branches overwrite it, so a constructed instance always
     * holds a computed size.
     */
    private long fileSizeKb = -1;
    private String fileType = "";
    private String displayName = "";
    private ExternalFile externalFile;
    private Attachment.AttachmentType attachmentType;

    /**
     * Constructor.
     *
     * @param context The Context to use for processing. This cannot be null.
     * @param externalFilePath The ExternalFile for the file on the user's phone. This cannot be null.
     */
    public AttachmentInfo(@NonNull Context context, @NonNull ExternalFile externalFilePath) {

        setExternalFile(externalFilePath);
        Cursor cursor = DeviceUtils.queryCursor(externalFilePath.getFileUri(), context);

        if (cursor != null) {
            setFilePath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
            // Integer division truncates. A 1,500-byte file reports 1 KB, and any file under 1,024
            // bytes reports 0.
            setFileSizeKb(cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)) / 1024);

            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
            // When MimeTypeMap has no extension for this MIME type, the file type and the display
            // name both keep their empty defaults, because the whole block below is skipped.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

            if (!TextUtil.isEmpty(extension)) {
                setFileType(extension.toUpperCase(Locale.US));

                setDisplayName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)));
                // Falls back to the TITLE column when DISPLAY_NAME is null or empty.
                if (TextUtil.isEmpty(getDisplayName())) {
                    setDisplayName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE)));
                }
            }
            cursor.close();
        } else {
            java.io.File file = externalFilePath.getFile();
            setFilePath(file.getPath());

            String fileName = file.getName();
            // lastIndexOf gives -1 when there is no dot. For "scan.pdf" the index is 4 and the
            // type becomes "PDF". For "notes." the substring after the dot is empty, so the type
            // becomes "".
            int extensionIndex = fileName.lastIndexOf(".");

            setDisplayName(fileName);

            if (extensionIndex > -1 && extensionIndex < fileName.length()) {
                setFileType(fileName.substring(extensionIndex + 1).toUpperCase(Locale.US));
            }

            // Uses the same truncating division as the cursor branch.
            setFileSizeKb(file.length() / 1024);
        }

    }

    private void setExternalFile(ExternalFile externalFilePath) {
        externalFile = externalFilePath;
    }

    /**
     * @return The filepath for the attachment.
     */
    public String getFilePath() {
        return filePath;
    }

    private void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @return The size of the attachment in kilobytes (kb)
     */
    public long getFileSizeKb() {
        return fileSizeKb;
    }

    private void setFileSizeKb(long fileSizeKb) {
        this.fileSizeKb = fileSizeKb;
    }

    /**
     * @return The type of the attachment, as the upper-case file extension without the dot.
     */
    public String getFileType() {
        return fileType;
    }

    private void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * @return The display name of the file as it will appear to the user.
     */
    public String getDisplayName() {
        return displayName;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAttachmentType(Attachment.AttachmentType type) {
        attachmentType = type;
    }

    public Attachment.AttachmentType getAttachmentType() {
        return attachmentType;
    }

    public Uri getUri() {
        return externalFile.getFileUri();
    }

    public Uri getContentUri(@NonNull Context context) { return externalFile.getContentUri(context); }
}
