package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;


import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
/**
 * A history questionnaire the patient is asked to fill in, for example before an appointment.
 */
public class HistoryQuestionnaire implements IParcelable {

    public static final Parcelable.Creator<HistoryQuestionnaire> CREATOR = new Parcelable.Creator<HistoryQuestionnaire>() {
        @Override
        public HistoryQuestionnaire createFromParcel(Parcel in) {
            return new HistoryQuestionnaire(in);
        }

        @Override
        public HistoryQuestionnaire[] newArray(int size) {
            return new HistoryQuestionnaire[size];
        }
    };

    private String mId;
    private String mName;
    private boolean mCompleted;

    public HistoryQuestionnaire() {
    }

    protected HistoryQuestionnaire(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mCompleted = in.readInt() != 0;
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (XmlUtils.hasMoreInTag(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getTagName(xpp);
                switch (TextUtil.toLowerSafe(tag)) {
                    case "id":
                        mId = xpp.nextText();
                        break;
                    case "name":
                        mName = xpp.nextText();
                        break;
                    case "iscompleted":
                    case "completed":
                        mCompleted = Boolean.parseBoolean(xpp.nextText().trim());
                        break;
                    default:
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    /**
     * The questionnaire's ID.
     */
    public String getId() {
        return mId;
    }

    /**
     * The questionnaire's name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Whether the patient has filled it in.
     */
    public boolean isCompleted() {
        return mCompleted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeInt(mCompleted ? 1 : 0);
    }
}
