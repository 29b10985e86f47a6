/*
 * Holds a postal address read from XML or a Parcel and renders it as multi-line text. parse walks
 * child tags until the closing tag. It stores city, house number and zip as text, hands country,
 * county, district and state to their own Category parsers, and collects address lines into a
 * list. The Parcel constructor and writeToParcel must read and write fields in the same order.
 * toString joins the trimmed lines with a city, state and zip line.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//Location class
public class Address implements IParcelable {
  private String city = "";
  private final Category country;
  private final Category county;
  private final Category district;
  private String houseNumber = "";
  private final ArrayList<String> lines = new ArrayList<>();
  private final Category state;
  private String zip = "";

  public Address() {
    country = new Category();
    county = new Category();
    district = new Category();
    state = new Category();
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; changing one side alone would
   * shift every later field.
   */
  public Address(Parcel in) {
    ClassLoader loader = Category.class.getClassLoader();
    city = in.readString();
    country = in.readParcelable(loader);
    county = in.readParcelable(loader);
    district = in.readParcelable(loader);
    houseNumber = in.readString();
    in.readStringList(lines);
    state = in.readParcelable(loader);
    zip = in.readString();
  }

  public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
    public Address createFromParcel(Parcel source) {
      return new Address(source);
    }

    public Address[] newArray(int size) {
      return new Address[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(city);
    dest.writeParcelable(country, flags);
    dest.writeParcelable(county, flags);
    dest.writeParcelable(district, flags);
    dest.writeString(houseNumber);
    dest.writeStringList(lines);
    dest.writeParcelable(state, flags);
    dest.writeString(zip);
  }

  public int describeContents() {
    return 0;
  }

  @Override
  public void parse(XmlPullParser mParser, String endTag) throws XmlPullParserException, IOException {
    int eventType = mParser.next();

    // Tags not listed are passed over; the loop stops when the parser reaches endTag.
    while (XmlUtils.isNotEndTag(mParser, eventType, endTag)) {
      if (eventType == XmlPullParser.START_TAG) {
        String name = XmlUtils.getTagName(mParser);
        if (name.equals("City")) {
          setCity(mParser.nextText());
        } else if (name.equals("HouseNumber")) {
          setHouseNumber(mParser.nextText());
        } else if (name.equals("ZIP")) {
          setZip(mParser.nextText());
        } else if (name.equals("Country")) {
          country.parse(mParser, "Country");
        } else if (name.equals("County")) {
          county.parse(mParser, "County");
        } else if (name.equals("District")) {
          district.parse(mParser, "District");
        } else if (name.equals("State")) {
          state.parse(mParser, "State");
        } else if (name.equals("Lines")) {
          // The helper collects the entries of the nested Lines element into the lines list.
          XmlUtils.readStringList(mParser, eventType, lines, "Lines");
        }
      }
      eventType = mParser.next();
    }
  }

  private void setCity(String city) {
    this.city = city;
  }

  private void setHouseNumber(String houseNumber) {
    this.houseNumber = houseNumber;
  }

  private void setZip(String zip) {
    this.zip = zip;
  }

  /**
   * Returns the list this address holds, so changes made through it change the address.
   */
  public ArrayList<String> getLines() {
    return lines;
  }

  /**
   * Method to get a multiline address indicating the entire address.
   */
  @Override
  public String toString() {
    StringBuilder multiline = new StringBuilder();
    StringBuilder city_state_zip = new StringBuilder();

    for (String addressLine : lines) {
      multiline.append(addressLine.trim()).append("\n");
    }

    // Title-cases a city of two or more characters, so "mADISON" becomes "Madison"; a
    // one-character or empty city is kept as is.
    String formattedCity = city.length() > 1 ? city.substring(0, 1).toUpperCase() + city.substring(1).toLowerCase() : city;

    city_state_zip.append(formattedCity).append(", ").append(state.getName()).append(" ").append(zip);

    // An empty city leaves the line starting with ", ", so those two characters are dropped; given
    // a state named WI, ", WI 53703" becomes "WI 53703".
    if (city_state_zip.charAt(0) == ',') {
      city_state_zip.delete(0, 2);
    }

    String csz = city_state_zip.toString().trim();

    // With no city, state or zip, the result is just the lines, or "" when there are none.
    if (StringUtils.isNullOrWhiteSpace(csz)) {
      if (StringUtils.isNullOrWhiteSpace(multiline.toString())) {
        return "";
      }

      // There should be a newline character at the end of every line. Here we're removing the last
      // newline at the end of the object's address.
      multiline.delete(multiline.length() - 1, multiline.length());

    } else {
      // Each line already ends with a newline, so the city, state and zip line goes below the last
      // one. For example, line "12 Main St " and city "madison" give "12 Main St\nMadison, WI
      // 53703". With no lines, the result is that line alone.
      multiline.append(csz);
    }
    return multiline.toString();
  }
}
