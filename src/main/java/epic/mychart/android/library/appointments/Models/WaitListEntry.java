/*
 * Models one wait list entry read from XML: its CSN, an optional offer and an optional appointment
 * that is already scheduled. getOffer links the offer back to its entry before handing it out.
 * compareTo orders entries by offer expiration, so a sorted list puts the nearest deadline first.
 * The Parcel constructor and writeToParcel move the three fields in one fixed order.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;


import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
/**
 * An entry of the patient on an appointment wait list: the wait-listed appointment, if any, and the current offer.
 */
public class WaitListEntry implements IParcelable, Comparable<WaitListEntry> {

    public static final Parcelable.Creator<WaitListEntry> CREATOR = new Parcelable.Creator<WaitListEntry>() {
        @Override
        public WaitListEntry createFromParcel(Parcel in) {
            return new WaitListEntry(in);
        }

        @Override
        public WaitListEntry[] newArray(int size) {
            return new WaitListEntry[size];
        }
    };

    private String mCsn;
    private Offer mOffer;
    private AutoWaitListAppointment mAppointment;

    public WaitListEntry() {
    }

    /**
     * Reads the CSN, then the offer, then the appointment, matching writeToParcel. Each nested
     * object is read with its own class loader.
     */
    protected WaitListEntry(Parcel in) {
        mCsn = in.readString();
        mOffer = in.readParcelable(Offer.class.getClassLoader());
        mAppointment = in.readParcelable(AutoWaitListAppointment.class.getClassLoader());
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Three tag names fill the appointment and two fill the CSN. A repeated alias replaces the
        // earlier value.
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "csn":
                case "waitlistcsn":
                    mCsn = xpp.nextText();
                    break;
                case "offer":
                    mOffer = XmlUtils.readObject(new Offer(), xpp, tag);
                    break;
                case "appointment":
                case "waitlistedappointment":
                case "autoappointment":
                    mAppointment = XmlUtils.readObject(new AutoWaitListAppointment(), xpp, tag);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The entry's contact serial number.
     */
    public String getCsn() {
        return mCsn;
    }

    /**
     * The scheduled appointment on the wait list, or null for a stand-alone entry.
     */
    public AutoWaitListAppointment getAppointment() {
        return mAppointment;
    }
    /**
     * @return The entry's current offer, or null.
     */
    public Offer getOffer() {
        // The back reference is set on every call rather than during parse. That way an entry
        // restored from a Parcel, which never runs parse, also links its offer.
        if (mOffer != null) {
            mOffer.setWaitListEntry(this);
        }
        return mOffer;
    }

    /**
     * Same as {@link #getAppointment()}.
     */
    public AutoWaitListAppointment getWaitListedAppointment() {
        return getAppointment();
    }

    /**
     * Same as {@link #getAppointment()}.
     */
    public AutoWaitListAppointment getWaitListAppointment() {
        return getAppointment();
    }

    /**
     * Same as {@link #getAppointment()}.
     */
    public AutoWaitListAppointment getAutoAppointment() {
        return getAppointment();
    }

    /**
     * @return Whether the entry belongs to an appointment that is already scheduled.
     */
    public boolean isAutoAppointment() {
        // True whenever an appointment was parsed or unparceled. The three alias getters above
        // return this same object.
        return mAppointment != null;
    }

    /**
     * Orders entries by the expiration of their offers, soonest first; entries without an
     * expiring offer come last.
     */
    @Override
    public int compareTo(WaitListEntry other) {
        // An entry with no offer, or with an offer that has no expiration date, gets a null date
        // here and is treated as never expiring.
        Date mine = mOffer == null ? null : mOffer.getExpirationDate();
        Date theirs = other.mOffer == null ? null : other.mOffer.getExpirationDate();
        // Null dates sort last. If only this entry lacks a date the result is 1, if only the other
        // lacks one it is -1, and two missing dates tie at 0. For example, an entry whose offer
        // expires earlier sorts before a later one, and both sort before an entry with no offer.
        if (mine == null) {
            return theirs == null ? 0 : 1;
        }
        return theirs == null ? -1 : mine.compareTo(theirs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCsn);
        dest.writeParcelable(mOffer, flags);
        dest.writeParcelable(mAppointment, flags);
    }
}
