/*
 * Holds paging state parsed from XML and is carried between components as a Parcelable. parse
 * overwrites only the fields whose elements appear; the rest keep their defaults of an empty
 * OrganizationInfo, "" IDs and false flags. isLoaded combines the two done flags, so it is true
 * only after both lists finish. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Where paged loading stands for one organization: the ids of the next items to load (primary
 * and secondary lists) and whether each list is done; the organization's data is loaded when both are.
 * The server sends it with a page and gets it back with the request for the next page.
 */
public class IncrementalLoadingTracker implements IParcelable
{
    /**
     * Starts as an empty OrganizationInfo, so getOrganization returns an object even when no
     * organization element was parsed.
     */
    private OrganizationInfo mOrganization = new OrganizationInfo();
    /**
     * IDs start as "" rather than null when the reply lacks them.
     */
    private String mNextItemId = "";
    private boolean mDone;
    private String mSecondaryNextItemId = "";
    private boolean mSecondaryDone;

    public IncrementalLoadingTracker() {
    }

    protected IncrementalLoadingTracker(Parcel in) {
        // Read with OrganizationInfo's class loader so the nested Parcelable can be created.
        mOrganization = in.readParcelable(OrganizationInfo.class.getClassLoader());
        mNextItemId = in.readString();
        mSecondaryNextItemId = in.readString();
        // The two flags travel as one boolean array. The array's length must be the 2 that
        // writeToParcel writes, since readBooleanArray fills an array sized by the caller.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        // Index 0 is the primary flag and index 1 the secondary flag, matching the array built in
        // writeToParcel.
        mDone = flags[0];
        mSecondaryDone = flags[1];
    }

    public static final Creator<IncrementalLoadingTracker> CREATOR = new Creator<IncrementalLoadingTracker>() {
        @Override
        public IncrementalLoadingTracker createFromParcel(Parcel in) {
            return new IncrementalLoadingTracker(in);
        }

        @Override
        public IncrementalLoadingTracker[] newArray(int size) {
            return new IncrementalLoadingTracker[size];
        }
    };

    /**
     * Reads the tracker's Organization, NextItemID, Done, SecondaryNextItemID and SecondaryDone
     * elements.
     */
    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "organization":
                    // A fresh OrganizationInfo is made for each organization element, so nothing
                    // carries over from an earlier parse.
                    mOrganization = new OrganizationInfo();
                    // The element's own tag name is passed as the end tag so the nested parse
                    // stops where the element closes.
                    mOrganization.parse(xpp, XmlUtils.getTagName(xpp));
                    break;
                case "nextitemid":
                    mNextItemId = xpp.nextText();
                    break;
                case "done":
                    // Boolean.parseBoolean gives true only for "true" in any letter case; "1",
                    // "yes" or empty text all give false.
                    mDone = Boolean.parseBoolean(xpp.nextText());
                    break;
                case "secondarynextitemid":
                    mSecondaryNextItemId = xpp.nextText();
                    break;
                case "secondarydone":
                    mSecondaryDone = Boolean.parseBoolean(xpp.nextText());
                    break;
            }
        });
    }

    /** @return The organization. */
    public OrganizationInfo getOrganization() {
        return mOrganization;
    }

    /** @return The id of the next item of the primary list. */
    public String getNextItemId() {
        return mNextItemId;
    }

    /** @return True if the primary list is fully loaded. */
    public boolean isDone() {
        return mDone;
    }

    /** @return The id of the next item of the secondary list. */
    public String getSecondaryNextItemId() {
        return mSecondaryNextItemId;
    }

    /** @return True if the secondary list is fully loaded. */
    public boolean isSecondaryDone() {
        return mSecondaryDone;
    }

    /** @return True if the organization's data was loaded: both lists are done. */
    public boolean isLoaded() {
        // For example, Done true with SecondaryDone false gives false, so the organization still
        // counts as not loaded.
        return mDone && mSecondaryDone;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as organization, primary ID, secondary ID, then both flags, which is the order
        // the Parcel constructor reads them.
        dest.writeParcelable(mOrganization, flags);
        dest.writeString(mNextItemId);
        dest.writeString(mSecondaryNextItemId);
        dest.writeBooleanArray(new boolean[]{mDone, mSecondaryDone});
    }
}
