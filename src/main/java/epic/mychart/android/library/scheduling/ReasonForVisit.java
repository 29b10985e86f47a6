/*
 * A Category that also reads a service ID from XML and carries it through Parcel. parse maps
 * several tag names onto one field: "code", "id" and "index" all set the code, and "name" and
 * "title" set the name, so the last matching child wins. Equality and hashing look only at the
 * code, with null treated as empty, and toString returns the name.
 */
package epic.mychart.android.library.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A reason for a visit the patient can schedule for, with the service it is scheduled under.
 * Reasons are equal when their codes are.
 */
public class ReasonForVisit extends Category {

    public static final Parcelable.Creator<ReasonForVisit> CREATOR = new Parcelable.Creator<ReasonForVisit>() {
        @Override
        public ReasonForVisit createFromParcel(Parcel in) {
            return new ReasonForVisit(in);
        }

        @Override
        public ReasonForVisit[] newArray(int size) {
            return new ReasonForVisit[size];
        }
    };

    /**
     * Starts as "", so a reason parsed without a "serviceid" child returns "" rather than null.
     */
    private String serviceId = "";

    public ReasonForVisit() {
    }

    protected ReasonForVisit(Parcel in) {
        super(in);
        // Read after the Category fields, matching the order in which writeToParcel writes them.
        serviceId = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "code":
                case "id":
                case "index":
                    setCode(xpp.nextText());
                    break;
                case "name":
                case "title":
                    setName(xpp.nextText());
                    break;
                case "serviceid":
                    serviceId = xpp.nextText();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * @return The ID of the service the visit is scheduled under.
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * @return The reason's name, as it is shown.
     */
    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object other) {
        // Compares against any Category, not only ReasonForVisit. A null code and "" count as the
        // same, so two reasons without a code are equal.
        return other instanceof Category && TextUtil.nullToEmpty(getCode()).equals(TextUtil.nullToEmpty(((Category) other).getCode()));
    }

    @Override
    public int hashCode() {
        // Uses the same null-as-empty code as equals, so equal reasons always produce the same
        // hash.
        return TextUtil.nullToEmpty(getCode()).hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields; the Parcel constructor reads it back in this
        // position.
        dest.writeString(serviceId);
    }
}
