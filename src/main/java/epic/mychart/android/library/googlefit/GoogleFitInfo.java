/*
 * Holds the server's Google Fit link record, filled from XML by parse and passed between screens
 * as a Parcelable. The Parcel constructor and writeToParcel read and write the same two strings in
 * the same order; GoogleFitLinksFragment uses the link ID and device name to show whether the
 * account is linked on another device.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The server's record of the patient's Google Fit link: its id and the device it was made on.
 */
public class GoogleFitInfo implements IParcelable
{
    /**
     * Required by Parcelable; Android uses it to rebuild instances, such as the one
     * GoogleFitLinksFragment reads from its arguments.
     */
    public static final Parcelable.Creator<GoogleFitInfo> CREATOR = new Parcelable.Creator<GoogleFitInfo>()
    {
        @Override
        public GoogleFitInfo createFromParcel(Parcel in)
        {
            return new GoogleFitInfo(in);
        }

        @Override
        public GoogleFitInfo[] newArray(int size)
        {
            return new GoogleFitInfo[size];
        }
    };

    private String mLinkId;
    private String mDeviceName;

    /**
     * Leaves both fields null until parse fills them.
     */
    public GoogleFitInfo()
    {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; adding a field means changing both
     * in the same order.
     */
    protected GoogleFitInfo(Parcel in)
    {
        mLinkId = in.readString();
        mDeviceName = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        // Tags other than linkid and devicename are passed over, so the fields keep null when
        // their tags are missing.
        XmlUtils.readChildren(xpp, endTag, tag ->
        {
            switch (tag)
            {
                case "linkid":
                    mLinkId = xpp.nextText();
                    break;
                case "devicename":
                    mDeviceName = xpp.nextText();
                    break;
            }
        });
    }

    /**
     * Returns the id of the link, or null when Google Fit is not linked.
     */
    public String getLinkId()
    {
        return mLinkId;
    }

    /**
     * Returns the name of the device the link was made on.
     */
    public String getDeviceName()
    {
        return mDeviceName;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Null strings are written as null and read back as null.
        dest.writeString(mLinkId);
        dest.writeString(mDeviceName);
    }
}
