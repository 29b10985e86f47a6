/*
 * Holds the text of one addendum, read from an XML text child by parse or restored from a Parcel.
 * The Parcel constructor and writeToParcel carry a single string, so both must change together if
 * fields are added.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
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
        // Only the text tag is read; other children are skipped, and mText stays null if there is
        // no text tag.
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            switch (tag)
            {
                case "text":
                    mText = xpp.nextText();
                    break;
            }
        });
    }

    /**
     * Returns the text.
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
        // Parcel.writeString accepts null, so an addendum with no text still round-trips.
        dest.writeString(mText);
    }
}
