/*
 * Keeps six vital readings as the server's own text, with no units parsed and no numbers
 * converted. parse fills them from child tags, several of which have two accepted names. The
 * Parcel constructor and writeToParcel carry the six strings in one fixed order. getCount and
 * hasData tell callers how many readings hold text.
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
 * The vitals taken at a past visit, as the text the server formats them in.
 */
public class Vitals implements IParcelable {

    public static final Parcelable.Creator<Vitals> CREATOR = new Parcelable.Creator<Vitals>() {
        @Override
        public Vitals createFromParcel(Parcel in) {
            return new Vitals(in);
        }

        @Override
        public Vitals[] newArray(int size) {
            return new Vitals[size];
        }
    };

    private String mBloodPressure;
    private String mPulse;
    private String mTemperature;
    private String mRespiration;
    private String mHeight;
    private String mWeight;

    public Vitals() {
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them: blood pressure, pulse,
     * temperature, respiration, height, weight.
     */
    protected Vitals(Parcel in) {
        mBloodPressure = in.readString();
        mPulse = in.readString();
        mTemperature = in.readString();
        mRespiration = in.readString();
        mHeight = in.readString();
        mWeight = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Each alias pair writes the same field, so a later alias overwrites an earlier one.
        // Unlisted tags leave the fields untouched, and a field whose tag never appears stays
        // null.
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "bloodpressure":
                case "bp":
                    mBloodPressure = xpp.nextText();
                    break;
                case "pulse":
                    mPulse = xpp.nextText();
                    break;
                case "temperature":
                case "temp":
                    mTemperature = xpp.nextText();
                    break;
                case "respiration":
                case "respirations":
                    mRespiration = xpp.nextText();
                    break;
                case "height":
                    mHeight = xpp.nextText();
                    break;
                case "weight":
                    mWeight = xpp.nextText();
                    break;
                default:
                    break;
            }
        });
    }

    public String getBloodPressure() {
        return mBloodPressure;
    }

    public String getPulse() {
        return mPulse;
    }

    public String getTemperature() {
        return mTemperature;
    }

    public String getRespiration() {
        return mRespiration;
    }

    public String getHeight() {
        return mHeight;
    }

    public String getWeight() {
        return mWeight;
    }

    /**
     * @return How many of the vitals have a reading.
     */
    public int getCount() {
        // Counts the fields that TextUtil.isEmpty does not reject. For example, with blood
        // pressure "120/80", pulse "72" and the other four empty, the result is 2.
        int count = 0;
        for (String value : new String[]{mBloodPressure, mPulse, mTemperature, mRespiration, mHeight, mWeight}) {
            if (!TextUtil.isEmpty(value)) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return Whether any of the vitals has a reading.
     */
    public boolean hasData() {
        // True exactly when getCount finds at least one reading. All six fields are scanned again
        // on each call.
        return getCount() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBloodPressure);
        dest.writeString(mPulse);
        dest.writeString(mTemperature);
        dest.writeString(mRespiration);
        dest.writeString(mHeight);
        dest.writeString(mWeight);
    }
}
