package epic.mychart.android.library.soapobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an XML node containing a Code, a Reason, a Detail and/or an Actor node.
 */
public class SoapFault implements IParcelable {
    //region Members
    private final SoapNode code;
    private final SoapNode reason;
    private final SoapNode detail;
    private final SoapNode actor;
    //endregion

    //region Constructors
    /**
     * Initialize a new instance of the SoapFault class.
     */
    public SoapFault() {
        // Every node is created up front so parseFromXml can fill any of them without a null
        // check. A node whose tag never appears keeps a null value.
        code = new SoapNode();
        reason = new SoapNode();
        detail = new SoapNode();
        actor = new SoapNode();
    }

    /**
     * Recreates a SoapFault object from the given Parcel.
     * @param in
     *      The Parcel holding the data needed to recreate the SoapFault object.
     */
    public SoapFault(Parcel in) {
        // The read order (code, reason, detail, actor) must match the write order in
        // writeToParcel. SoapNode's class loader lets the nested Parcelable be resolved.
        this.code = in.readParcelable(SoapNode.class.getClassLoader());
        this.reason = in.readParcelable(SoapNode.class.getClassLoader());
        this.detail = in.readParcelable(SoapNode.class.getClassLoader());
        this.actor = in.readParcelable(SoapNode.class.getClassLoader());
    }
    //endregion

    //region Parsing
    /**
     * Parses the given XML parser until the end tag of the parent tag is reached.
     *
     * @param xmlUtil
     *                  The XML parser to read from.
     * @param parentTag
     *                  The tag which is the parent of the SoapFault.
     */
    @Override
    @SuppressWarnings("DuplicateStringLiteralInspection")
    public void parseFromXml(XmlPullParser xmlUtil, String parentTag) throws XmlPullParserException, IOException {
        // The first next() moves past the parent's start tag. The loop runs until hasMoreInTag
        // reports the end of parentTag.
        int eventType = xmlUtil.next();
        while (XmlUtils.hasMoreInTag(xmlUtil, eventType, parentTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String element = XmlUtils.getTagName(xmlUtil);
                // Tag names are matched ignoring case, and children with other names are skipped.
                // A repeated tag is parsed into the same node again, so its value can be
                // overwritten.
                if (element.equalsIgnoreCase("Code")) {
                    code.parseFromXml(xmlUtil, "Code");
                } else if (element.equalsIgnoreCase("Reason")) {
                    reason.parseFromXml(xmlUtil, "Reason");
                } else if (element.equalsIgnoreCase("Detail")) {
                    detail.parseFromXml(xmlUtil, "Detail");
                }
                else if(element.equalsIgnoreCase("Actor")) {
                    actor.parseFromXml(xmlUtil, "Actor");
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
        // The order here is the Parcel format and must stay in step with the Parcel constructor.
        out.writeParcelable(this.code, flags);
        out.writeParcelable(this.reason, flags);
        out.writeParcelable(this.detail, flags);
        out.writeParcelable(this.actor, flags);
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

    public static final Parcelable.Creator<SoapFault> CREATOR = new Parcelable.Creator<SoapFault>() {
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
        public SoapFault createFromParcel(Parcel source) {
            return new SoapFault(source);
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
        public SoapFault[] newArray(int size) {
            return new SoapFault[size];
        }
    };
    //endregion
}
