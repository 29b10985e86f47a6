/*
 * Holds one provider's details. They come from one of three places: the care-team constructor,
 * parse reading a reply's XML element, or a Parcel. parse visits each child element and stores the
 * ones it knows in fields, so unknown children leave the defaults untouched. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order, including one
 * shared seven-slot boolean array. Some getters return the same field to satisfy several
 * interfaces: getImage, getImageUrl and getPhotoUrl all return mImage, and getId and getProviderId
 * both return mId.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;

import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ImageReference;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A provider (doctor or other care team member) as the services and the care team component
 * describe one: name, specialty, department and the ways the provider can be reached.
 */
public class Provider implements IParcelable, IWPProvider, ImageReference, Comparable<Provider>
{
    /**
     * String fields start as "" so getters return non-null text even when parse never sees the
     * element; a constructor argument or a Parcel can still put null here.
     */
    private String mId = "";
    private String mName = "";
    private String mSpecialty = "";
    private String mDepartmentName = "";
    private String mAddress = "";
    private String mLocationName = "";
    private boolean mCanReceiveEmail;
    private boolean mCanReceiveFax;
    private boolean mCanReceivePageboy;
    private boolean mCanReceiveText;
    private String mPhone = "";
    /**
     * Starts true; only the two constructors that take an enabled flag and the Parcel constructor
     * change it, never parse.
     */
    private boolean mEnabled = true;
    private String mImage = "";
    private String mProviderJson = "";
    private boolean mPcp;
    private boolean mHasPhotoOnBlob;
    /**
     * Stays null until parse meets a department element or a Parcel carries one.
     */
    private Department mDepartment;
    /**
     * Starts as a fresh object so getOrganization has something to return when the reply has no
     * organization element.
     */
    private OrganizationInfo mOrganization = new OrganizationInfo();
    /**
     * Final and filled in place by parse and the Parcel constructor; getDepartmentIds hands out
     * this same list, so a caller's changes alter the provider.
     */
    private final ArrayList<String> mDepartmentIds = new ArrayList<>();

    /**
     * An empty provider, filled by {@link #parse(XmlPullParser, String)}.
     */
    public Provider() {
    }

    /**
     * An empty provider, filled by {@link #parse(XmlPullParser, String)}.
     * @param enabled Whether the provider can be acted on (messaged, scheduled).
     */
    public Provider(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * A provider described by the care team component.
     */
    public Provider(String id, String name, String specialty, String departmentName, String address,
                    boolean canReceiveEmail, boolean canReceiveFax, boolean canReceivePageboy, boolean canReceiveText,
                    String phone, boolean enabled, String image, String providerJson) {
        mId = id;
        mName = name;
        mSpecialty = specialty;
        mDepartmentName = departmentName;
        mAddress = address;
        mCanReceiveEmail = canReceiveEmail;
        mCanReceiveFax = canReceiveFax;
        mCanReceivePageboy = canReceivePageboy;
        mCanReceiveText = canReceiveText;
        mPhone = phone;
        mEnabled = enabled;
        mImage = image;
        mProviderJson = providerJson;
    }

    /**
     * Reads in exactly the order writeToParcel writes; moving, adding or removing one read without
     * the matching write shifts every later value.
     */
    protected Provider(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mSpecialty = in.readString();
        mDepartmentName = in.readString();
        mAddress = in.readString();
        mLocationName = in.readString();
        mPhone = in.readString();
        mImage = in.readString();
        mProviderJson = in.readString();
        // Slot order is email, fax, pageboy, text, enabled, pcp, photo-on-blob, the same as the
        // array built in writeToParcel; a new flag needs a larger array in both places.
        boolean[] flags = new boolean[7];
        in.readBooleanArray(flags);
        mCanReceiveEmail = flags[0];
        mCanReceiveFax = flags[1];
        mCanReceivePageboy = flags[2];
        mCanReceiveText = flags[3];
        mEnabled = flags[4];
        mPcp = flags[5];
        mHasPhotoOnBlob = flags[6];
        // The nested types' class loader is passed so the Parcel can rebuild them; the department
        // may come back null when none was written.
        mDepartment = in.readParcelable(Department.class.getClassLoader());
        // Appends into the final list instead of replacing it.
        in.readStringList(mDepartmentIds);
        mOrganization = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    public static final Creator<Provider> CREATOR = new Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mSpecialty);
        dest.writeString(mDepartmentName);
        dest.writeString(mAddress);
        dest.writeString(mLocationName);
        dest.writeString(mPhone);
        dest.writeString(mImage);
        dest.writeString(mProviderJson);
        // Positions 0 to 6 are what the Parcel constructor reads back; keep both in step.
        dest.writeBooleanArray(new boolean[]{mCanReceiveEmail, mCanReceiveFax, mCanReceivePageboy, mCanReceiveText, mEnabled, mPcp, mHasPhotoOnBlob});
        dest.writeParcelable(mDepartment, flags);
        dest.writeStringList(mDepartmentIds);
        dest.writeParcelable(mOrganization, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the provider's element. Tag names are compared without case.
     */
    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "id":
                case "objectid":
                    // Either tag fills the id; if a reply sends both, the later one wins.
                    mId = xpp.nextText();
                    break;
                case "name":
                    mName = xpp.nextText();
                    break;
                case "specialty":
                    mSpecialty = xpp.nextText();
                    break;
                case "departmentname":
                    mDepartmentName = xpp.nextText();
                    break;
                case "locationname":
                    mLocationName = xpp.nextText();
                    break;
                case "phone":
                    mPhone = xpp.nextText();
                    break;
                case "photourl":
                case "image":
                    // Both tags fill the same field, and the later one wins.
                    mImage = xpp.nextText();
                    break;
                case "hasphotoonblob":
                    // Boolean.parseBoolean gives true only for "true" in any case; an empty or
                    // other value gives false.
                    mHasPhotoOnBlob = Boolean.parseBoolean(xpp.nextText());
                    break;
                case "ispcp":
                    mPcp = Boolean.parseBoolean(xpp.nextText());
                    break;
                case "department": {
                    Department department = new Department();
                    // Passing the element's own tag as the end tag makes Department read up to its
                    // closing tag and then return here.
                    department.parse(xpp, XmlUtils.getTagName(xpp));
                    mDepartment = department;
                    // The department's name fills the department name only when no departmentname
                    // element came first. A departmentname element that comes after the department
                    // element still overwrites it.
                    if (TextUtil.isEmpty(mDepartmentName)) {
                        mDepartmentName = department.getName();
                    }
                    break;
                }
                case "organization":
                    mOrganization = XmlUtils.readObject(new OrganizationInfo(), xpp, XmlUtils.getTagName(xpp));
                    break;
                case "departmentids":
                    // Appends, so repeated departmentids elements add up in one list.
                    XmlUtils.readStringList(xpp, XmlPullParser.START_TAG, mDepartmentIds, XmlUtils.getTagName(xpp));
                    break;
            }
        });
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    /** @return The specialty. */
    public String getSpecialty() {
        return mSpecialty;
    }

    /** @return The department's name. */
    public String getDepartmentName() {
        return mDepartmentName;
    }

    /** @return The department, or null. */
    public Department getDepartment() {
        return mDepartment;
    }

    /** @return The ids of the departments the provider sees patients in. */
    public ArrayList<String> getDepartmentIds() {
        return mDepartmentIds;
    }

    /** @return The name of the provider's location, else the department's name. */
    public String getLocationName() {
        // Example: location "" and department "Cardiology" gives "Cardiology"; location "North
        // Clinic" gives "North Clinic".
        return TextUtil.isEmpty(mLocationName) ? mDepartmentName : mLocationName;
    }

    /** @return The address. */
    public String getAddress() {
        return mAddress;
    }

    /** @return The phone number. */
    public String getPhone() {
        return mPhone;
    }

    /** @return The photo's URL. */
    public String getImage() {
        return mImage;
    }

    /** @return The photo's URL. */
    @Override
    public String getImageUrl() {
        return mImage;
    }

    /** @return The photo's URL, as the server sent it. */
    @Override
    public String getPhotoUrl() {
        return mImage;
    }

    /** @return Whether the server keeps the provider's photo in its blob store. */
    @Override
    public boolean hasPhotoOnBlob() {
        return mHasPhotoOnBlob;
    }

    /** @return The provider's id. */
    @Override
    public String getProviderId() {
        return mId;
    }

    /** @return The organization the provider belongs to. */
    @Override
    public OrganizationInfo getOrganization() {
        return mOrganization;
    }

    /**
     * Orders providers by name, ignoring case, as lists show them.
     */
    @Override
    public int compareTo(Provider other) {
        // nullToEmpty treats a null name as "", so a nameless provider sorts before every named
        // one. Example: "adams" against "Baker" compares a with b ignoring case and gives a
        // negative result.
        return TextUtil.nullToEmpty(mName).compareToIgnoreCase(TextUtil.nullToEmpty(other.mName));
    }

    /** @return The provider as the care team component described it (JSON). */
    public String getProviderJson() {
        return mProviderJson;
    }

    /** @return True if the provider is the patient's primary care provider. */
    public boolean isPcp() {
        return mPcp;
    }

    /** @return True if the provider can be acted on (messaged, scheduled). */
    public boolean isEnabled() {
        return mEnabled;
    }

    /** @return True if the provider receives e-mail. */
    public boolean canReceiveEmail() {
        return mCanReceiveEmail;
    }

    /** @return True if the provider receives faxes. */
    public boolean canReceiveFax() {
        return mCanReceiveFax;
    }

    /** @return True if the provider receives pages. */
    public boolean canReceivePageboy() {
        return mCanReceivePageboy;
    }

    /** @return True if the provider receives text messages. */
    public boolean canReceiveText() {
        return mCanReceiveText;
    }
}
