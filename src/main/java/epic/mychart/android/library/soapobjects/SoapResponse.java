package epic.mychart.android.library.soapobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents the response of a Soap call with the boolean of whether the "ok" tag was found; values
 * of true/false, and not the text value of the tag.
 */
public class SoapResponse implements IParcelable {
    //region Members
    private boolean succeeded;
    //endregion

    /**
     * Initializes a new instance of the SoapResponse class.
     */
    public SoapResponse() {

    }

    /**
     * Recreates a SoapResponse object from the given Parcel.
     * @param in The Parcel holding the data needed to recreate the SoapResponse object.
     */
    public SoapResponse(Parcel in) {
        // The byte is 1 for true and 0 for false, matching writeToParcel. Any nonzero byte reads
        // as true.
        this.succeeded = in.readByte() != 0;
    }

    /**
     * Parses the given XML parser until the end tag of the parent tag is reached.
     *
     * @param xmlUtil
     *                  The XML parser to read from.
     * @param parentTag
     *                  The tag which is the parent of the SoapResponse.
     */
    @Override
    public void parseFromXml(XmlPullParser xmlUtil, String parentTag) throws XmlPullParserException, IOException {
        // succeeded stays false unless an "ok" tag is found before parentTag closes, so a missing
        // tag means failure.
        int eventType = xmlUtil.next();
        while (XmlUtils.hasMoreInTag(xmlUtil, eventType, parentTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String element = XmlUtils.getTagName(xmlUtil);
                // Both the tag name and its text are compared to "ok" ignoring case. <ok>OK</ok>
                // gives true, while <ok>true</ok> or <ok></ok> gives false. With repeated tags,
                // the last one decides.
                if (element.equalsIgnoreCase("ok")) {
                    setSucceeded((xmlUtil.nextText().equalsIgnoreCase("ok")));
                }
            }
            eventType = xmlUtil.next();
        }
    }

    //region Parcel
    /**
     * Flatten this object in to a Parcel.
     *
     * @param out
     * The Parcel in which the object should be written.
     *
     * @param flags
     *              Additional flags about how the object should be written. May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Stored as one byte because this is the only field. The read side must use readByte.
        out.writeByte((byte) (this.succeeded ? 1 : 0));
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation.
     *
     * @return an int bit mask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SoapResponse> CREATOR = new Parcelable.Creator<SoapResponse>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it from the given Parcel
         * whose data had previously been written by IParcelable.writeToParcel() (which is done by calling Parcel.writeParcelable()).
         *
         * @param source
         * The Parcel to read the object's data from.
         *
         * @return a new instance of the Parcelable class.
         */
        @Override
        public SoapResponse createFromParcel(Parcel source) {
            return new SoapResponse(source);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size
         * Size of the array.
         *
         * @return an array of the Parcelable class, with every entry initialized to null.
         */
        @Override
        public SoapResponse[] newArray(int size) {
            return new SoapResponse[size];
        }
    };
    //endregion

    /**
     * Sets whether the SoapResponse was successful.
     * @param succeeded
     *          The value to use to determine whether the SoapResponse wast successful.
     */
    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }
}
