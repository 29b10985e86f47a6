/*
 * Reads a scanned document's name and document id from an XML element and carries both strings
 * across Android parcels. parse fills the fields from child tags up to the end tag. The Parcel
 * constructor and writeToParcel must keep the same field order, name then id.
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
 * A scanned document attached to a test result.
 */
public class TestScan implements IParcelable
{
    public static final Parcelable.Creator<TestScan> CREATOR = new Parcelable.Creator<TestScan>()
    {
        @Override
        public TestScan createFromParcel(Parcel in)
        {
            return new TestScan(in);
        }

        @Override
        public TestScan[] newArray(int size)
        {
            return new TestScan[size];
        }
    };

    private String mName;
    private String mDcsId;

    public TestScan()
    {
    }

    protected TestScan(Parcel in)
    {
        // Reads in the same order writeToParcel writes; swapping either side would swap the two
        // strings.
        mName = in.readString();
        mDcsId = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        // Each field accepts two tag spellings, and each case overwrites, so if both spellings
        // appear the later one in the XML wins. Tags that match no case assign nothing.
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            switch (tag)
            {
                case "name":
                case "description":
                    mName = xpp.nextText();
                    break;
                case "dcsid":
                case "id":
                    mDcsId = xpp.nextText();
                    break;
            }
        });
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mName);
        dest.writeString(mDcsId);
    }
}
