/*
 * Holds one procedure's name and primary surgeon, filled either from the server's XML by parse or
 * from a Parcel through CREATOR. parse accepts two tag names for each field and reads the surgeon
 * as a nested Provider object. writeToParcel and the Parcel constructor must keep the same field
 * order: the name, then the surgeon.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;


import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
/**
 * A procedure of a surgical case, with its primary surgeon.
 */
public class SurgicalProcedure implements IParcelable {

    /**
     * Rebuilds procedures from a Parcel through the protected constructor, and makes typed arrays
     * of them.
     */
    public static final Parcelable.Creator<SurgicalProcedure> CREATOR = new Parcelable.Creator<SurgicalProcedure>() {
        @Override
        public SurgicalProcedure createFromParcel(Parcel in) {
            return new SurgicalProcedure(in);
        }

        @Override
        public SurgicalProcedure[] newArray(int size) {
            return new SurgicalProcedure[size];
        }
    };

    private String mName;
    private Provider mPrimarySurgeon;

    public SurgicalProcedure() {
    }

    /**
     * Reads in the order writeToParcel writes: the name string, then the surgeon with Provider's
     * class loader. Changing one order without the other mixes up the fields.
     */
    protected SurgicalProcedure(Parcel in) {
        mName = in.readString();
        mPrimarySurgeon = in.readParcelable(Provider.class.getClassLoader());
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Both aliases of a field write the same member, so if both appear the later one wins.
        // Other children are ignored here.
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "name":
                case "procedurename":
                    mName = xpp.nextText();
                    break;
                case "primarysurgeon":
                case "surgeon":
                    mPrimarySurgeon = XmlUtils.readObject(new Provider(true), xpp, tag);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The procedure's name.
     */
    public String getName() {
        return mName;
    }

    /**
     * The surgeon, or null.
     */
    public Provider getPrimarySurgeon() {
        return mPrimarySurgeon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeParcelable(mPrimarySurgeon, flags);
    }
}
