package epic.mychart.android.library.soapobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An individual data node in SOAP, AKA: A T-Node.
 */
public class SoapNode implements IParcelable {
    //region Members
    private String value;
    //endregion

    //region Constructors

    /**
     * Initialize a new instance of the SoapNode class.
     */
    public SoapNode() {
    }

    /**
     * Recreates a SoapNode object from an instance of Parcel.
     * @param in The Parcel holding the data needed to recreate the SoapNode object.
     */
    public SoapNode(Parcel in) {
        // This may be null when no value was ever set. It pairs with the single writeString in
        // writeToParcel.
        this.value = in.readString();
    }

    //endregion

    //region Parsing

    /**
     * Parses the given XML parser until the end tag of the parent tag is reached.  The value is set
     * to the text of a Value or Text node, or to the tag name of a fault node.
     *
     * @param xmlUtil
     *              The XML parser to read from.
     * @param parentTag
     *              The tag which is the parent of the SoapNode.
     */
    @Override
    public void parseFromXml(XmlPullParser xmlUtil, String parentTag) throws XmlPullParserException, IOException {
        // The value stays null when no Value, Text or fault-named tag appears before the end of
        // parentTag.
        int eventType = xmlUtil.next();
        while (XmlUtils.hasMoreInTag(xmlUtil, eventType, parentTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String element = XmlUtils.getTagName(xmlUtil);
                // nextText consumes the element's text, so the next event comes after its end tag.
                // When several matching tags appear, the last one wins.
                if (element.equalsIgnoreCase("Value") || element.equalsIgnoreCase("Text")) {
                    setValue(xmlUtil.nextText());
                }
                else if(element.toLowerCase(Locale.US).contains("fault")) {
                    setValue(element);
                }
            }
            eventType = xmlUtil.next();
        }
    }

    //endregion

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
        out.writeString(this.value);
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

    public static final Parcelable.Creator<SoapNode> CREATOR = new Parcelable.Creator<SoapNode>() {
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
        public SoapNode createFromParcel(Parcel source) {
            return new SoapNode(source);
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
        public SoapNode[] newArray(int size) {
            return new SoapNode[size];
        }
    };

    //endregion

    /**
     * Sets the value of this SoapNode
     *
     * @param value
     *              The value to set this SoapNode as.
     */
    @SuppressWarnings("WeakerAccess")
    public void setValue(String value) {
        this.value = value;
    }
}
