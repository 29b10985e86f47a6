/*
 * Holds one entry of a coded list, a code and a display name, read from XML and passed between
 * screens as a Parcelable. The XML is read by the parse override that IParcelable's default chain
 * reaches. Parcel reading and writing must stay in the same field order.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A coded value of a category list (a country, a state, a visit type, ...): its code and its
 * display name.
 */
public class Category implements IParcelable
{
    /**
     * Starts empty rather than null, so a model whose XML lacks the element still returns a
     * string.
     */
    private String mCode = "";
    private String mName = "";

    public Category() {
    }

    /**
     * Reads in the same order writeToParcel writes: code first, then name.
     */
    protected Category(Parcel in) {
        mCode = in.readString();
        mName = in.readString();
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Reads the element's Code (or Number, Abbreviation) and Name (or Title).
     */
    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Several child names fill the same field, so different services can use this one class;
        // the last matching child wins, for example Number after Code replaces the code.
        XmlUtils.readChildren(xpp, endTag, tag -> {
            switch (tag) {
                case "code":
                case "number":
                case "abbreviation":
                    // nextText reads the element's text and moves the parser to its end tag,
                    // before readChildren goes on to the next child.
                    mCode = xpp.nextText();
                    break;
                case "name":
                case "title":
                    mName = xpp.nextText();
                    // Children with other names match no case and are not read here.
                    break;
            }
        });
    }

    /** @return The code. */
    public String getCode() {
        return mCode;
    }

    /** @param code The code. */
    public void setCode(String code) {
        mCode = code;
    }

    /** @return The display name. */
    public String getName() {
        return mName;
    }

    /** @param name The display name. */
    public void setName(String name) {
        mName = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in the order the Parcel constructor reads them; changing one side
        // breaks the other.
        dest.writeString(mCode);
        dest.writeString(mName);
    }
}
