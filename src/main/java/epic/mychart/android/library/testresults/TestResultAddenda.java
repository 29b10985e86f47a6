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
 * An addendum added to a test result after it was resulted.
 */
public class TestResultAddenda implements IParcelable
{
    public static final Parcelable.Creator<TestResultAddenda> CREATOR = new Parcelable.Creator<TestResultAddenda>()
    {
        @Override
        public TestResultAddenda createFromParcel(Parcel in)
        {
            return new TestResultAddenda(in);
        }

        @Override
        public TestResultAddenda[] newArray(int size)
        {
            return new TestResultAddenda[size];
        }
    };

    private String mText;

    public TestResultAddenda()
    {
    }

    protected TestResultAddenda(Parcel in)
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
     * Returns the addendum's text.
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
