/*
 * Holds one status string read from the status child of an XML element and carries it across
 * Android Parcels. parse fills the field, the Parcel constructor and writeToParcel move it as a
 * single string in the same order, and getStatus hands it out with null turned into an empty
 * string.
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
 * One step of an appointment's eCheck-in, with its status code.
 */
public class ECheckInStep implements IParcelable {

    /**
     * Rebuilds steps through the protected Parcel constructor, which must read exactly what
     * writeToParcel writes.
     */
    public static final Parcelable.Creator<ECheckInStep> CREATOR = new Parcelable.Creator<ECheckInStep>() {
        @Override
        public ECheckInStep createFromParcel(Parcel in) {
            return new ECheckInStep(in);
        }

        @Override
        public ECheckInStep[] newArray(int size) {
            return new ECheckInStep[size];
        }
    };

    private String mStatus;

    public ECheckInStep() {
    }

    protected ECheckInStep(Parcel in) {
        mStatus = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                // Only the status child is kept; every other child tag falls to the default branch
                // and is ignored.
                case "status":
                    mStatus = xpp.nextText();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The step's status code as the server sends it; never null.
     */
    public String getStatus() {
        return mStatus == null ? "" : mStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mStatus);
    }
}
