/*
 * Models a wait-list offer that is read from XML and passed between Android components as a
 * Parcel. parse fills the id, the raw status text, the expiration date, the offered appointment
 * and the responding user from child elements, and several of these accept more than one tag name.
 * The Parcel constructor and writeToParcel move the same five fields in one fixed order. The raw
 * status string is kept as sent and is mapped to the Status enum only when getStatus is called,
 * and readDate is shared with the surgical case so both read dates the same way.
 */
package epic.mychart.android.library.appointments.Models;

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
 * A wait list (Fast Pass) offer of an earlier appointment slot, with its status and expiration.
 */
public class Offer implements IParcelable {

    public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
        @Override
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };

    private String mId;
    private String mStatus;
    private Date mExpirationDate;
    private AutoWaitListAppointment mAppointment;
    private RespondingMyChartUser mRespondingUser;

    public Offer() {
    }

    protected Offer(Parcel in) {
        mId = in.readString();
        mStatus = in.readString();
        long expirationDateTime = in.readLong();
        // Long.MIN_VALUE marks a missing date, matching writeToParcel; any other value, even 0,
        // becomes a real Date.
        mExpirationDate = expirationDateTime == Long.MIN_VALUE ? null : new Date(expirationDateTime);
        mAppointment = in.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        mRespondingUser = in.readParcelable(RespondingMyChartUser.class.getClassLoader());
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "id":
                    mId = xpp.nextText();
                    break;
                case "status":
                    mStatus = xpp.nextText();
                    break;
                case "expirationdate":
                // All three tag names feed the same field, so if several appear, the last one read
                // wins.
                case "expirationdatetime":
                case "expiration":
                    mExpirationDate = readDate(xpp.nextText());
                    break;
                case "appointment":
                case "offeredappointment":
                    // The nested element is read into a new object, and the result replaces any
                    // appointment read earlier.
                    mAppointment = XmlUtils.readObject(new AutoWaitListAppointment(), xpp, tag);
                    break;
                case "respondinguser":
                case "respondingmychartuser":
                    mRespondingUser = XmlUtils.readObject(new RespondingMyChartUser(), xpp, tag);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The offer's ID.
     */
    public String getId() {
        return mId;
    }

    /**
     * When the offer expires.
     */
    public Date getExpirationDate() {
        return mExpirationDate;
    }

    /**
     * The offered appointment.
     */
    public AutoWaitListAppointment getAppointment() {
        return mAppointment;
    }

    /**
     * The user who responded to the offer, or null.
     */
    public RespondingMyChartUser getRespondingUser() {
        return mRespondingUser;
    }
    /**
     * The state of an offer.
     */
    public enum Status {
        Active,
        Accepted,
        Declined,
        Expired,
        Deleted,
        Unavailable;

        /**
         * @param text The status as the server sends it: its name or its number.
         * @return The status, or null if the text names none.
         */
        public static Status fromServerValue(String text) {
            String value = text == null ? "" : text.trim();
            for (Status status : values()) {
                // Matches either the name, ignoring case and outer spaces, or the one-based
                // position in declaration order: "2" and " accepted " both give Accepted, while
                // "0" or "7" give null.
                if (status.name().equalsIgnoreCase(value) || String.valueOf(status.ordinal() + 1).equals(value)) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Set only through setWaitListEntry and not written to the Parcel, so an Offer rebuilt from a
     * Parcel has it null until it is set again.
     */
    private WaitListEntry mWaitListEntry;

    /**
     * @return The offer's status, or null if the server sent none it knows.
     */
    public Status getStatus() {
        // Parsed on every call rather than stored, so the result always follows the current raw
        // text.
        return Status.fromServerValue(mStatus);
    }

    /**
     * Same as {@link #getAppointment()}.
     */
    public AutoWaitListAppointment getAutoWaitListAppointment() {
        return getAppointment();
    }

    /**
     * @return The wait list entry the offer was made for.
     */
    public WaitListEntry getWaitListEntry() {
        return mWaitListEntry;
    }

    void setWaitListEntry(WaitListEntry entry) {
        mWaitListEntry = entry;
    }


    /**
     * Reads an ISO 8601 instant, or a date in one of the other server styles. The surgical case
     * reads its dates with it too.
     */
    static Date readDate(String text) {
        // ISO 8601 is tried first; only when that gives null is the text passed to
        // DateFormatUtils' default parsing.
        Date date = DateFormatUtils.parseDate(text, DateFormatUtils.DateStyle.ISO_8601);
        return date != null ? date : DateFormatUtils.parseDate(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mStatus);
        // Writes the same Long.MIN_VALUE marker that the Parcel constructor checks for null.
        dest.writeLong(mExpirationDate == null ? Long.MIN_VALUE : mExpirationDate.getTime());
        dest.writeParcelable(mAppointment, flags);
        dest.writeParcelable(mRespondingUser, flags);
    }
}
