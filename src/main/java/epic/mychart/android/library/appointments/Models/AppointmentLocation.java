/*
 * Holds an appointment location's name, display name and time zone id, filled either by parse from
 * a server XML element or from a Parcel. parse walks the element's children up to endTag, keeping
 * the text of the tags it knows and ignoring the rest. writeToParcel and the Parcel constructor
 * must use the same field order.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;


import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
/**
 * Where an appointment takes place: the location's name and time zone.
 */
public class AppointmentLocation implements IParcelable {

    /**
     * Lets Android rebuild the object from a Parcel through the protected constructor below.
     */
    public static final Parcelable.Creator<AppointmentLocation> CREATOR = new Parcelable.Creator<AppointmentLocation>() {
        @Override
        public AppointmentLocation createFromParcel(Parcel in) {
            return new AppointmentLocation(in);
        }

        @Override
        public AppointmentLocation[] newArray(int size) {
            return new AppointmentLocation[size];
        }
    };

    /**
     * All three fields stay null until parse or the Parcel constructor sets them, and any tag that
     * is absent leaves its field null.
     */
    private String mName;
    private String mDisplayName;
    private String mTimeZoneId;

    public AppointmentLocation() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them: name, display name, time zone id.
     */
    protected AppointmentLocation(Parcel in) {
        mName = in.readString();
        mDisplayName = in.readString();
        mTimeZoneId = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Each child tag is matched against the cases below; a tag that appears twice overwrites
        // the earlier value.
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "name":
                    mName = xpp.nextText();
                    break;
                case "displayname":
                    mDisplayName = xpp.nextText();
                    break;
                // Both tag spellings fill the same field; if both appear, the one read last is
                // kept.
                case "timezoneid":
                case "timezone":
                    mTimeZoneId = xpp.nextText();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The location's name.
     */
    public String getName() {
        return mName;
    }

    /**
     * The location's time zone ID, or null.
     */
    public String getTimeZoneId() {
        return mTimeZoneId;
    }
    /**
     * @return The name to show: the display name, or the name when there is none.
     */
    public String getDisplayName() {
        // An empty display name falls back to the name; for example, a display name of "" with the
        // name "Main Clinic" returns "Main Clinic".
        return TextUtil.isEmpty(mDisplayName) ? mName : mDisplayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: name, display name, time zone id.
        dest.writeString(mName);
        dest.writeString(mDisplayName);
        dest.writeString(mTimeZoneId);
    }
}
