/*
 * Holds an appointment's copay amounts and flags, filled by parse from a server XML element or
 * restored from a Parcel. parse accepts several tag spellings per value, turning amounts into
 * BigDecimal through parseAmount and flags into booleans through Boolean.parseBoolean.
 * writeToParcel and the Parcel constructor must keep one field order, with amounts sent as
 * serializables and flags as ints. The getters compute nothing and only return the stored values.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;


import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
/**
 * The copay of an appointment: what is due, what was paid or authorized, and whether it can be paid in the app.
 */
public class Copay implements IParcelable {

    public static final Parcelable.Creator<Copay> CREATOR = new Parcelable.Creator<Copay>() {
        @Override
        public Copay createFromParcel(Parcel in) {
            return new Copay(in);
        }

        @Override
        public Copay[] newArray(int size) {
            return new Copay[size];
        }
    };

    /**
     * The amounts are null until set, and also when their text was not a number, so callers have
     * to check for null before any arithmetic.
     */
    private BigDecimal mAmount;
    private BigDecimal mCurrentAmount;
    private BigDecimal mOriginalAmount;
    private BigDecimal mPaidAmount;
    /**
     * The flags default to false and stay false when their tag is missing.
     */
    private boolean mPaid;
    private boolean mAuthorized;
    private boolean mPayable;
    private boolean mRequiresConfirmation;

    public Copay() {
    }

    protected Copay(Parcel in) {
        // Reads in exactly the order writeToParcel writes: four amounts, then paid, authorized,
        // payable and requires-confirmation.
        mAmount = (BigDecimal) in.readSerializable();
        mCurrentAmount = (BigDecimal) in.readSerializable();
        mOriginalAmount = (BigDecimal) in.readSerializable();
        mPaidAmount = (BigDecimal) in.readSerializable();
        // Any non-zero int is read as true; writeToParcel only ever writes 1 or 0.
        mPaid = in.readInt() != 0;
        mAuthorized = in.readInt() != 0;
        mPayable = in.readInt() != 0;
        mRequiresConfirmation = in.readInt() != 0;
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Unknown tags are skipped; if two spellings of one value both appear, the later one
        // overwrites the earlier.
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "amount":
                    // Example: the text " 25.00 " is trimmed and stored as 25.00 with scale 2.
                    mAmount = parseAmount(xpp.nextText());
                    break;
                case "currentamount":
                case "amountdue":
                    mCurrentAmount = parseAmount(xpp.nextText());
                    break;
                case "originalamount":
                    mOriginalAmount = parseAmount(xpp.nextText());
                    break;
                case "paidamount":
                case "amountpaid":
                    mPaidAmount = parseAmount(xpp.nextText());
                    break;
                case "ispaid":
                case "paid":
                    // parseBoolean ignores case and yields true only for "true", so "1", "yes" or
                    // "Y" all give false.
                    mPaid = Boolean.parseBoolean(xpp.nextText().trim());
                    break;
                case "isauthorized":
                case "authorized":
                    mAuthorized = Boolean.parseBoolean(xpp.nextText().trim());
                    break;
                case "ispayable":
                case "canpay":
                case "payable":
                    // Three spellings feed this one flag, and the last one present decides it.
                    mPayable = Boolean.parseBoolean(xpp.nextText().trim());
                    break;
                case "requiresconfirmation":
                case "needsconfirmation":
                    mRequiresConfirmation = Boolean.parseBoolean(xpp.nextText().trim());
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The copay amount that applies to the visit.
     */
    public BigDecimal getAmount() {
        return mAmount;
    }

    /**
     * The amount still due now.
     */
    public BigDecimal getCurrentAmount() {
        // Returns null when neither currentamount nor amountdue arrived; it does not fall back to
        // the general amount.
        return mCurrentAmount;
    }

    /**
     * The amount before any discount or payment.
     */
    public BigDecimal getOriginalAmount() {
        return mOriginalAmount;
    }

    /**
     * The amount already paid.
     */
    public BigDecimal getPaidAmount() {
        return mPaidAmount;
    }

    /**
     * Whether the copay is paid.
     */
    public boolean isPaid() {
        // This value comes straight from the paid tag and is not derived from the paid amount, so
        // the two can disagree.
        return mPaid;
    }

    /**
     * Whether a payment is authorized but not yet collected.
     */
    public boolean isAuthorized() {
        return mAuthorized;
    }

    /**
     * Whether the copay can be paid in the app.
     */
    public boolean isPayable() {
        return mPayable;
    }

    /**
     * Whether the copay must be confirmed at the visit.
     */
    public boolean requiresConfirmation() {
        return mRequiresConfirmation;
    }

    /**
     * Text that is not a plain decimal, such as "$25.00", "1,000.00" or "", throws
     * NumberFormatException and becomes null instead of failing the whole parse.
     */
    private static BigDecimal parseAmount(String text) {
        try {
            // BigDecimal keeps the scale of the text, so "10" and "10.00" are equal under
            // compareTo but not under equals.
            return new BigDecimal(text.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null amount is written as a null serializable and is read back as null.
        dest.writeSerializable(mAmount);
        dest.writeSerializable(mCurrentAmount);
        dest.writeSerializable(mOriginalAmount);
        dest.writeSerializable(mPaidAmount);
        // The flags are written as 1 or 0, in the order the Parcel constructor reads them back.
        dest.writeInt(mPaid ? 1 : 0);
        dest.writeInt(mAuthorized ? 1 : 0);
        dest.writeInt(mPayable ? 1 : 0);
        dest.writeInt(mRequiresConfirmation ? 1 : 0);
    }
}
