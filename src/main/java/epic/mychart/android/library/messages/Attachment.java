/*
 * Models one message attachment, which is either a local file chosen on the device and built from
 * AttachmentInfo, or content from the server filled in by parse or by Gson through the serialized
 * names. The type follows the file extension whenever the extension goes through setFileExtension,
 * which the content-taking constructors and the parser both use. The localFile flag decides which
 * fields are written to and read from a Parcel, so the Parcel constructor and writeToParcel must
 * stay in step. saveToCacheDir can write server content into a private app directory, after which
 * the attachment points at that file, gets a thumbnail and drops its byte array.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.AttachmentInfo;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Attachment implements IParcelable
{
    /**
     * Transient fields are skipped by Gson; of them, only the two URIs of a local file go into a
     * Parcel, and thumbnail is rebuilt only by loadThumbnail.
     */
    private transient Uri previewUri;
    @SerializedName("FileExtension")
    private String fileExtension;
    private AttachmentType type;
    /**
     * Chooses the Parcel layout: the two URIs for local files; otherwise the raw bytes, the base64
     * text and the DCS id.
     */
    private boolean localFile = false;
    @SerializedName("Label")
    private String label;
    private transient Bitmap thumbnail;
    private transient Uri sourceUri;
    private String filePath;

    /**
     * Each entry is compared against the extension after lowercasing and trimming, so entries must
     * be lowercase and have no leading dot.
     */
    private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "bmp", "bmpf" };
    private static final String[] VIDEO_EXTENSIONS = { "mov", "mp4", "3gp", "3gpp" };
    private static final String[] PDF_EXTENSIONS = { "pdf" };

    @SerializedName("Data")
    private byte[] data;
    @SerializedName("DcsId")
    private String dcsId;
    /**
     * When non-empty, getContent decodes this instead of returning data.
     */
    private String base64Data;

    public Attachment()
    {
        type = AttachmentType.UNKNOWN;
    }

    public Attachment(@NonNull Context context, @NonNull AttachmentInfo attachmentInfo)
    {
        type = attachmentInfo.getAttachmentType();
        sourceUri = attachmentInfo.getUri();
        setPreviewUri(attachmentInfo.getContentUri(context));
        // Derives type from the extension, replacing the type just read from attachmentInfo.
        setFileExtension(attachmentInfo.getFileType());
        this.label = attachmentInfo.getDisplayName();
        filePath = attachmentInfo.getFilePath();

        // localFile true makes writeToParcel send the URIs rather than the bytes.
        localFile = true;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch would shift every
     * later value.
     */
    protected Attachment(Parcel in) {
        label = in.readString();
        filePath = in.readString();
        setFileExtension(in.readString());
        // The flag travels as a one-element boolean array, so it is read into an array of that
        // same length.
        boolean temp[] = new boolean[1];
        in.readBooleanArray(temp);
        localFile = temp[0];
        if (localFile)
        {
            sourceUri = in.readParcelable(Uri.class.getClassLoader());
            setPreviewUri(in.readParcelable(Uri.class.getClassLoader()));
        }
        else
        {
            // The byte count written before the bytes sizes this array, and readByteArray then
            // fills it, needing the length to match.
            data = new byte[in.readInt()];
            in.readByteArray(data);
            base64Data  = in.readString();
            dcsId = in.readString();
        }
     }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(label);
        dest.writeString(filePath);
        dest.writeString(fileExtension);
        dest.writeBooleanArray(new boolean[]{ localFile });
        if (localFile)
        {
            dest.writeParcelable(sourceUri, flags);
            dest.writeParcelable(previewUri, flags);
        }
        else
        {
            // The length goes first so the reader can allocate the array; data must be non-null
            // here, which clearData preserves by leaving an empty array.
            dest.writeInt(this.data.length);
            dest.writeByteArray(this.data);
            // Blank base64 text is written as an empty string.
            dest.writeString(StringUtils.isNullOrWhiteSpace(base64Data) ? "" : base64Data);
            dest.writeString(dcsId);
        }
    }

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>()
    {
        @Override
        public Attachment createFromParcel(Parcel in)
        {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size)
        {
            return new Attachment[size];
        }
    };

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Loads and returns an attachment's thumbnail image. If the file is a
     * video the thumbnail is created by extracting one of the video's frames.
     */
    Bitmap loadThumbnail(@NonNull Context context) {
        // don't reload the thumbnail. There is no reason as it should be static.
        if(thumbnail == null)
        {

            // The bitmap is cached after the first image or video load; PDF and UNKNOWN
            // attachments return null each time and cache nothing.
            switch(type) {
                case IMAGE:
                    thumbnail = TextViewUtils.loadImageThumbnail(context, filePath);
                    break;
                case VIDEO:
                    thumbnail = TextViewUtils.createVideoThumbnail(filePath);
                    break;
                default:
                    return null;
            }
        }
        return thumbnail;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getFileName()
    {
        // For example, "/data/imageDir/scan.png" gives "scan.png"; a path with no slash is
        // returned whole.
        int slashIndex = filePath.lastIndexOf('/');
        if (slashIndex < 0) {
            return filePath;
        }

        return filePath.substring(slashIndex + 1);
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public AttachmentType getType()
    {
        return type;
    }

    public String getDcsId()
    {
        return dcsId;
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension)
    {
        this.fileExtension = fileExtension;
        // Checks run image, then video, then PDF. For example, " JPG " becomes "jpg" and yields
        // IMAGE, while "docx" yields UNKNOWN.
        if (isImageExtension(this.fileExtension))
        {
            type = AttachmentType.IMAGE;
        }
        else if (isVideoExtension(this.fileExtension))
        {
            type = AttachmentType.VIDEO;
        }
        else if (isPdfExtension(this.fileExtension))
        {
            type = AttachmentType.PDF;
        }
        else
        {
            type = AttachmentType.UNKNOWN;
        }
    }

    public enum AttachmentType
    {
        UNKNOWN(-1),
        IMAGE(0),
        VIDEO(1),
        PDF(2);

        private int _value;

        AttachmentType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        public static AttachmentType getEnum(int value)
        {
            // Linear search over the constants; a value with no match, e.g. 5, maps to UNKNOWN.
            for (AttachmentType t : AttachmentType.values())
            {
                if (t.getValue() == value)
                    return t;
            }

            return UNKNOWN;
        }
    }

    /**
     * Returns true if the attachment is a known Image extension
     */
    private boolean isImageExtension(String extension)
    {
        String processedExtension = TextUtil.toLowerSafe(extension).trim();
        for (String ext : IMAGE_EXTENSIONS)
        {
            if (processedExtension.equals(ext))
                return true;
        }
        return false;
    }

    /**
     * Returns true if the attachment is a known Video extension
     */
    private boolean isVideoExtension(String extension)
    {
        String processedExtension = TextUtil.toLowerSafe(extension).trim();
        for (String ext : VIDEO_EXTENSIONS)
        {
            if (processedExtension.equals(ext))
                return true;
        }
        return false;
    }

    /**
     * Returns true if the attachment is a known PDF extension
     */
    private boolean isPdfExtension(String extension)
    {
        String processedExtension = TextUtil.toLowerSafe(extension).trim();
        for (String ext : PDF_EXTENSIONS)
        {
            if (processedExtension.equals(ext))
                return true;
        }
        return false;
    }

    /**
     * Returns the source URI of the attachment
     */
    public Uri getSourceUri()
    {
        return sourceUri;
    }

    Uri getPreviewUri()
    {
        return previewUri;
    }

    private void setPreviewUri(Uri previewUri)
    {
        this.previewUri = previewUri;
    }

    @Override
    public void parse(XmlPullParser parser, String finalTag) throws XmlPullParserException, IOException {
        // Reads events until XmlUtils.continueParsing stops at finalTag. Tag names are lowercased,
        // so matching ignores case, and unlisted tags are skipped.
        int eventType = parser.next();
        while (XmlUtils.continueParsing(parser, eventType, finalTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerSafe(XmlUtils.getTagName(parser))) {
                    case "dcsid":
                        dcsId = parser.nextText();
                        break;
                    case "fileextension":
                        // Goes through the setter so that type follows the parsed extension.
                        setFileExtension(parser.nextText());
                        break;
                    case "label":
                        label = parser.nextText();
                        break;
                    case "data":
                        data = TextViewUtils.parseByteArray(parser.nextText());
                        break;
                    case "base64data":
                        base64Data = parser.nextText();
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    public byte[] getContent()
    {
        // base64Data takes precedence over data when present and is decoded with Base64.DEFAULT.
        if(!TextUtil.isEmpty(base64Data))
        {
                return Base64.decode(base64Data, Base64.DEFAULT);
        }

        return data;
    }

    public void saveToCacheDir(Context context)
    {
        // Only images and videos are saved; other types keep their bytes and file path unchanged.
        if(getType() == AttachmentType.VIDEO || getType() == AttachmentType.IMAGE)
        {
            // For example, label "scan" and extension "PNG" give "scan.png" inside the app's
            // private imageDir directory.
            String filename = getLabel() +"." + getFileExtension().toLowerCase();
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath=new File(directory,filename);
            // A label whose path resolves outside the directory, such as one containing "../",
            // ends the save with nothing written.
            if (!isInsideDirectory(directory, mypath))
            {
                return;
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // Write errors are swallowed and the stream is closed in finally; the steps below
                // run either way.
                fos.write(getContent());

            } catch (Exception ex) {
            } finally {
                TextViewUtils.closeQuietly(fos);
            }
            // filePath is pointed at the saved file so loadThumbnail can read it, and the bytes
            // are then dropped because the file now holds them.
            setFilePath(directory.getAbsolutePath() + "/" + getLabel() +"." + getFileExtension().toLowerCase());
            loadThumbnail(context);
            clearData();
        }
    }

    private void clearData()
    {
        // An empty array rather than null keeps the length call in writeToParcel working.
        data = new byte[0];
    }

    private static boolean isInsideDirectory(File directory, File file)
    {
        try {
            // The trailing separator stops a sibling directory such as imageDir2 from passing the
            // prefix test. Canonical paths resolve ".." and links first, and an IOException counts
            // as outside.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
