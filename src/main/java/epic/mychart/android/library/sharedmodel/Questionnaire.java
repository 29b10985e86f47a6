/*
 * Records whether a questionnaire is complete. That one flag is read from XML, written to a Parcel
 * as an int and rebuilt from one.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A questionnaire the patient is asked to fill in before a visit.
 */
public class Questionnaire implements IParcelable
{
    private boolean mCompleted;

    public Questionnaire() {
    }

    protected Questionnaire(Parcel in) {
        // The flag travels as 1 or 0; any nonzero int reads back as true.
        mCompleted = in.readInt() != 0;
    }

    public static final Creator<Questionnaire> CREATOR = new Creator<Questionnaire>() {
        @Override
        public Questionnaire createFromParcel(Parcel in) {
            return new Questionnaire(in);
        }

        @Override
        public Questionnaire[] newArray(int size) {
            return new Questionnaire[size];
        }
    };

    /**
     * Reads the questionnaire's IsCompleted element.
     */
    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "iscompleted":
                case "completed":
                    // Either tag name sets the flag. The text is trimmed first, so " true " counts
                    // as true; anything other than "true" in some case gives false.
                    mCompleted = Boolean.parseBoolean(xpp.nextText().trim());
                    break;
            }
        });
    }

    /** @return True if the patient has filled in the questionnaire. */
    public boolean isCompleted() {
        return mCompleted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCompleted ? 1 : 0);
    }
}
