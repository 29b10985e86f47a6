/*
 * An open appointment time parsed from XML and passed between screens as a Parcelable. Any of
 * "starttime", "time", "datetime" or "date" sets the start, so the last of them in the element
 * wins, and the department fields stay null when absent. The start time is parcelled as a long,
 * with Long.MIN_VALUE marking null.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;


import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
/**
 * An open appointment time: when it starts and in which department.
 */
public class Slot implements IParcelable {

    public static final Parcelable.Creator<Slot> CREATOR = new Parcelable.Creator<Slot>() {
        @Override
        public Slot createFromParcel(Parcel in) {
            return new Slot(in);
        }

        @Override
        public Slot[] newArray(int size) {
            return new Slot[size];
        }
    };

    /**
     * Null until a start tag is parsed, and still null after a round trip through Parcel if it was
     * null before.
     */
    private Date mStartTime;
    private String mDepartmentName;
    private String mDepartmentId;

    public Slot() {
    }

    protected Slot(Parcel in) {
        long startTimeTime = in.readLong();
        // Long.MIN_VALUE is the marker writeToParcel uses for a null start, so it is turned back
        // into null here rather than into a Date.
        mStartTime = startTimeTime == Long.MIN_VALUE ? null : new Date(startTimeTime);
        mDepartmentName = in.readString();
        mDepartmentId = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "starttime":
                case "time":
                case "datetime":
                case "date":
                    // Whatever DateFormatUtils.parseDate returns for the text is stored as is.
                    mStartTime = DateFormatUtils.parseDate(xpp.nextText());
                    break;
                case "departmentname":
                    mDepartmentName = xpp.nextText();
                    break;
                case "departmentid":
                    mDepartmentId = xpp.nextText();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * When the slot starts.
     */
    public Date getStartTime() {
        return mStartTime;
    }

    /**
     * The department's name.
     */
    public String getDepartmentName() {
        return mDepartmentName;
    }

    /**
     * The department's ID, which the slot is booked in.
     */
    public String getDepartmentId() {
        return mDepartmentId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order the Parcel constructor reads them: start, department
        // name, department ID.
        dest.writeLong(mStartTime == null ? Long.MIN_VALUE : mStartTime.getTime());
        dest.writeString(mDepartmentName);
        dest.writeString(mDepartmentId);
    }
}
