/*
 * Holds one after-visit summary document, its file name and its decoded PDF bytes, filled by parse
 * from a server XML element or from a Parcel. parse accepts several tag spellings for each field
 * and decodes the document from Base64. The bytes travel whole through the Parcel, and
 * AvsPdfFragment reads them with getPdfData.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An after-visit summary sent as a PDF document: its file name and contents.
 */
public class AvsPdf implements IParcelable {

    public static final Parcelable.Creator<AvsPdf> CREATOR = new Parcelable.Creator<AvsPdf>() {
        @Override
        public AvsPdf createFromParcel(Parcel in) {
            return new AvsPdf(in);
        }

        @Override
        public AvsPdf[] newArray(int size) {
            return new AvsPdf[size];
        }
    };

    private String mFileName;
    /**
     * Holds the raw decoded bytes, which are null when no data tag came or when decoding failed.
     */
    private byte[] mPdfData;

    public AvsPdf() {
    }

    protected AvsPdf(Parcel in) {
        mFileName = in.readString();
        mPdfData = in.createByteArray();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // When several spellings of one field appear, the one read last overwrites the earlier
        // ones.
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "filename":
                case "name":
                    mFileName = xpp.nextText();
                    break;
                case "pdfdata":
                case "data":
                case "document":
                    try {
                        // Surrounding whitespace is trimmed before decoding, so an element whose
                        // text is padded with spaces or newlines still decodes.
                        mPdfData = Base64.decode(xpp.nextText().trim(), Base64.DEFAULT);
                    } catch (IllegalArgumentException ex) {
                        // Malformed Base64 clears any bytes an earlier tag left here instead of
                        // keeping them, so getPdfData then returns null.
                        mPdfData = null;
                    }
                    break;
                default:
                    break;
            }
        });
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * @return The PDF document's bytes, or null if none came.
     */
    public byte[] getPdfData() {
        return mPdfData;
    }

    /**
     * @return The file name, which lists the PDF.
     */
    @Override
    public String toString() {
        // Returns "" rather than null when no name was sent.
        return mFileName == null ? "" : mFileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them: file name first, then
     * bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFileName);
        // A null array is written as such and comes back as null from createByteArray, so a
        // missing document survives parceling.
        dest.writeByteArray(mPdfData);
    }
}
