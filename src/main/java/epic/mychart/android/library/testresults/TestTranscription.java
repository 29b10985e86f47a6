package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The transcribed text of a test result.
 */
public class TestTranscription implements IParcelable
{
    public static final Parcelable.Creator<TestTranscription> CREATOR = new Parcelable.Creator<TestTranscription>()
    {
        @Override
        public TestTranscription createFromParcel(Parcel in)
        {
            return new TestTranscription(in);
        }

        @Override
        public TestTranscription[] newArray(int size)
        {
            return new TestTranscription[size];
        }
    };

    private String mText;

    public TestTranscription()
    {
    }

    protected TestTranscription(Parcel in)
    {
        mText = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = xpp.next();
        while (XmlUtils.hasMoreInTag(xpp, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                switch (TextUtil.toLowerSafe(XmlUtils.getTagName(xpp)))
                {
                    case "text":
                        mText = xpp.nextText();
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    /**
     * Returns the transcribed text.
     */
    public String getText()
    {
        return mText;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mText);
    }
}
