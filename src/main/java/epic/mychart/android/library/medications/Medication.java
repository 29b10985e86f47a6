package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;


import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
/**
 * A medication as listed in a visit summary: its name and instructions.
 */
public class Medication implements IParcelable {

    public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>() {
        @Override
        public Medication createFromParcel(Parcel in) {
            return new Medication(in);
        }

        @Override
        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };

    private String mName;
    private String mInstructions;
    private boolean mDuplicate;

    public Medication() {
    }

    protected Medication(Parcel in) {
        mName = in.readString();
        mInstructions = in.readString();
        mDuplicate = in.readInt() != 0;
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (XmlUtils.hasMoreInTag(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getTagName(xpp);
                switch (TextUtil.toLowerSafe(tag)) {
                    case "name":
                        mName = xpp.nextText();
                        break;
                    case "instructions":
                    case "sig":
                        mInstructions = xpp.nextText();
                        break;
                    case "isduplicate":
                    case "duplicate":
                        mDuplicate = Boolean.parseBoolean(xpp.nextText().trim());
                        break;
                    default:
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    /**
     * The medication's name.
     */
    public String getName() {
        return mName;
    }

    /**
     * How to take it.
     */
    public String getInstructions() {
        return mInstructions;
    }

    /**
     * Whether the same medication is listed more than once.
     */
    public boolean isDuplicate() {
        return mDuplicate;
    }
    /**
     * @return The name, followed by the instructions on a new line when there are any.
     */
    @Override
    public String toString() {
        String name = mName == null ? "" : mName;
        return TextUtil.isEmpty(mInstructions) ? name : name + "\n" + mInstructions;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mInstructions);
        dest.writeInt(mDuplicate ? 1 : 0);
    }
}
