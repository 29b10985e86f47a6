/*
 * Holds the name of the user who answered a wait-list offer, read from the name child of its XML
 * element and carried across Parcels as a single string. parse, the Parcel constructor and
 * writeToParcel all touch only that one field.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;


import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
/**
 * The MyChart user who responded to a wait list offer.
 */
public class RespondingMyChartUser implements IParcelable {

    public static final Parcelable.Creator<RespondingMyChartUser> CREATOR = new Parcelable.Creator<RespondingMyChartUser>() {
        @Override
        public RespondingMyChartUser createFromParcel(Parcel in) {
            return new RespondingMyChartUser(in);
        }

        @Override
        public RespondingMyChartUser[] newArray(int size) {
            return new RespondingMyChartUser[size];
        }
    };

    private String mName;

    public RespondingMyChartUser() {
    }

    protected RespondingMyChartUser(Parcel in) {
        // Reads the one string that writeToParcel writes, so both sides must change together.
        mName = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "name":
                    mName = xpp.nextText();
                    break;
                // Any child other than name is ignored.
                default:
                    break;
            }
        });
    }

    /**
     * The user's name.
     */
    public String getName() {
        // Null when no name element was read.
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
    }
}
