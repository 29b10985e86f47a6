package epic.mychart.android.library.alerts.models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the fields parsed for an alert that are used to create {@link BaseAlert} objects.
 *
 */

public class DummyAlert implements IParcelable {

    /**
     * Parsed from the "count" tag. An empty value leaves 0, which makes BaseAlert.isHidden() hide
     * the alert.
     */
    private int count;
    private String key;
    /**
     * Defaults to NONE so an alert read from XML without a "type" tag still has a non-null type.
     */
    private AlertType alertType = AlertType.NONE;
    private int patientIndex;
    /**
     * Created empty by the default constructor and filled in place by readXml, so it is never
     * replaced after construction.
     */
    private final AlertInfo options;
    private boolean isPersistent = false;
    private int priority = 0;

    /**
     * A parcel creator which recreates a {@link DummyAlert} from a {@link Parcel}.
     */
    public static final Parcelable.Creator<DummyAlert> CREATOR = new Parcelable.Creator<DummyAlert>()
    {
        @Override
        public DummyAlert createFromParcel(Parcel in) {
            return new DummyAlert(in);
        }

        @Override
        public DummyAlert[] newArray(int size) {
            return new DummyAlert[size];
        }
    };

    public DummyAlert()
    {
        options = new AlertInfo();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other misreads every later field.
     */
    public DummyAlert(Parcel parcel)
    {
        count = parcel.readInt();
        key = parcel.readString();
        alertType = AlertType.fromInt(parcel.readInt());
        patientIndex = parcel.readInt();
        options = parcel.readParcelable(AlertInfo.class.getClassLoader());
        isPersistent = parcel.readByte() != 0;
        priority = parcel.readInt();
    }

    /**
     * Returns an integer representing bitwise flags for special handling needed by the given {@link Parcelable}. See
     * {@link #CONTENTS_FILE_DESCRIPTOR} and {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     *
     * @return An integer representing bitwise flags.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Method used to write a {@link Parcelable}'s fields to the given {@link Parcel}. Should use the same order that is
     * used in {@link Parcelable.Creator#createFromParcel(Parcel)}.
     *
     * @param dest  {@link Parcel} in which the {@link Parcelable}'s fields should be written.
     * @param flags Flags used to determine how to write the {@link Parcelable}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeString(key);
        dest.writeInt(alertType.getTypeInt());
        dest.writeInt(patientIndex);
        dest.writeParcelable(options, flags);
        // Parcel has no boolean writer, so the flag is stored as one byte: 1 for true, 0 for
        // false.
        dest.writeByte((byte) (isPersistent ? 1 : 0));
        dest.writeInt(priority);
    }

    /**
     * Reads field values for this object from the given {@link XmlPullParser}, using the given {@code endTagName} to
     * determine when reading is finished. Keeps parsing until the ending tag with the given {@code endTagName} is
     * reached.
     *
     * @param parser     {@link XmlPullParser} from which this object's fields' values will be
     *                   read.
     * @param endTagName Name of the ending tag for this object.
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void readXml(XmlPullParser parser, String endTagName) throws XmlPullParserException, IOException {
        // Each loop pass handles one pull event. The loop ends once XmlUtils.shouldContinueParsing
        // sees the end tag named endTagName.
        int eventType = parser.next();
        while (XmlUtils.shouldContinueParsing(parser, eventType, endTagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are lower-cased so "Count" and "count" match the same case. Tags not
                // listed below are skipped.
                String tagName = TextUtil.toLowerSafe(XmlUtils.getTagName(parser));
                switch (tagName) {
                    case "count":
                        String strCount = parser.nextText();
                        // An empty value gives 0. Non-numeric text throws NumberFormatException
                        // out of readXml.
                        count = TextUtil.isEmpty(strCount) ? 0 : Integer.parseInt(strCount);
                        break;
                    case "key":
                        key = parser.nextText();
                        break;
                    case "type":
                        // The namespace is read while the parser is still on the start tag, before
                        // nextText() moves it past the element.
                        String namespace = parser.getNamespace();
                        String strType = parser.nextText();
                        // Outside the MyChart_2010_Service namespace the type is sent as a number,
                        // for example "5" goes through AlertType.fromInt. Inside that namespace it
                        // is sent as a name and goes through fromString.
                        if (!namespace.equals(XmlUtils.getNamespace(ServiceRequest.ServiceVersion.MyChart_2010_Service))) {
                            alertType = AlertType.fromInt(Integer.valueOf(strType));
                            break;
                        }
                        alertType = AlertType.fromString(strType);
                        break;
                    case "patientindex":
                        // Falls back to the local user's index as the default when the value is
                        // not a parseable integer.
                        patientIndex = TextUtil.parseIntOrDefault(parser.nextText(), SessionStore.getLocalUserIndex());
                        break;
                    case "options":
                        // The nested options element is parsed by AlertInfo up to its own
                        // "Options" end tag. The loop then continues after that element.
                        options.readXml(parser, "Options");
                        break;
                    case "ispersistent":
                        // Boolean.valueOf is true only for "true" in any letter case. Any other
                        // text, including empty, gives false.
                        isPersistent = Boolean.valueOf(parser.nextText());
                        break;
                    case "priority":
                        // Unlike count, an empty or non-numeric priority throws
                        // NumberFormatException.
                        priority = Integer.valueOf(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Gets the count
     *
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * Gets the alert type
     *
     * @return the alert type
     */
    public AlertType getAlertType() {
        return alertType;
    }

    /**
     * Gets the patient index
     *
     * @return the patient index
     */
    public int getPatientIndex()
    {
        return patientIndex;
    }

    /**
     * Sets the patient index
     * @param patientIndex
     */
    public void setPatientIndex(int patientIndex) {
        this.patientIndex = patientIndex;
    }

    /**
     * Gets the associated {@link AlertInfo} with this alert. Contains alert-specific header text, alert text, etc.
     *
     * @return the options for this alert
     */
    public AlertInfo getOptions()
    {
        return options;
    }

    /**
     * Same as {@link #getOptions()}.
     *
     * @return the options for this alert
     */
    public AlertInfo getAlertInfo() {
        return options;
    }

    /**
     * Gets the priority of this alert
     * @return The priority
     */
    public int getPriority() {
        return priority;
    }
}
