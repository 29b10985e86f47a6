/*
 * Models a department read from XML or a Parcel: its address, center, specialty, contact numbers,
 * time zone, wait time, and a map location with a radius. parse walks child tags until the closing
 * tag and matches names without regard to case. It passes nested address, center and specialty
 * elements to their own parsers and cleans numeric values as it goes. The Parcel constructor and
 * writeToParcel must keep the same field order. Two departments are equal exactly when their ids
 * match, and the hash uses only the id, so the two stay consistent.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Department implements IParcelable {
  private final Address address;
  private String arrivalLocation;
  private String arrivalInstructions;
  private final Category center;
  private String id = "";
  private String name = "";
  private String phone = "";
  private String schedulingPhone = "";
  private final Category specialty;
  private String displayAddress = "";
  private String timeZoneId;
  private int waitTimeSeconds;
  private double latitude;
  private double longitude;
  private int radius;
  private boolean geolocationDisabled;

  public Department() {
    address = new Address();
    center = new Category();
    specialty = new Category();
  }

  /**
   * Fields are read in the order writeToParcel writes them; a new field must be added at the same
   * spot on both sides.
   */
  public Department(Parcel in) {
    address = in.readParcelable(Address.class.getClassLoader());
    arrivalLocation = in.readString();
    arrivalInstructions = in.readString();
    center = in.readParcelable(Category.class.getClassLoader());
    id = in.readString();
    name = in.readString();
    phone = in.readString();
    schedulingPhone = in.readString();
    specialty = in.readParcelable(Category.class.getClassLoader());
    displayAddress = in.readString();
    timeZoneId = in.readString();
    waitTimeSeconds = in.readInt();
    latitude = in.readDouble();
    longitude = in.readDouble();
    radius = in.readInt();
    // The flag travels as a one-element boolean array, matching how writeToParcel packs it.
    boolean[] disabled = new boolean[1];
    in.readBooleanArray(disabled);
    geolocationDisabled = disabled[0];
  }

  /**
   * Builds an otherwise empty department carrying only an id, which is enough for equals and
   * hashCode to match a fully parsed department with that id.
   */
  public Department(String id) {
    this();
    this.id = id;
  }

  public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
    public Department createFromParcel(Parcel source) {
      return new Department(source);
    }

    public Department[] newArray(int size) {
      return new Department[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(address, flags);
    dest.writeString(arrivalLocation);
    dest.writeString(arrivalInstructions);
    dest.writeParcelable(center, flags);
    dest.writeString(id);
    dest.writeString(name);
    dest.writeString(phone);
    dest.writeString(schedulingPhone);
    dest.writeParcelable(specialty, flags);
    dest.writeString(displayAddress);
    dest.writeString(timeZoneId);
    dest.writeInt(waitTimeSeconds);
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
    dest.writeInt(radius);
    boolean[] geolocationDisabledArray = new boolean[1];
    geolocationDisabledArray[0] = geolocationDisabled;
    dest.writeBooleanArray(geolocationDisabledArray);
  }

  public int describeContents() {
    return 0;
  }

  @Override
  public void parse(XmlPullParser mParser, String endTag) throws XmlPullParserException, IOException {
    int eventType = mParser.next();

    while (XmlUtils.isNotEndTag(mParser, eventType, endTag)) {
      if (eventType == XmlPullParser.START_TAG) {
        // Lower-casing the tag makes "TimeZone", "timezone" and "TIMEZONE" all reach the same
        // case; unknown tags fall through the switch and are skipped.
        String name = TextUtil.toLowerCase(XmlUtils.getTagName(mParser));
        switch (name) {
          case "address":
            address.parse(mParser, "Address");
            break;
          case "arrivallocation":
            setArrivalLocation(mParser.nextText());
            break;
          case "arrivalinstructions":
            arrivalInstructions = mParser.nextText();
            break;
          case "center":
            center.parse(mParser, "Center");
            break;
          case "displayaddress":
            setDisplayAddress(mParser.nextText());
            break;
          case "id":
          // Both an id tag and an objectid tag fill the same id; if both appear, the later one
          // wins.
          case "objectid":
            setId(mParser.nextText());
            break;
          case "name":
            setName(mParser.nextText());
            break;
          case "phone":
            setPhone(mParser.nextText());
            break;
          case "schedulingphone":
            setSchedulingPhone(mParser.nextText());
            break;
          case "specialty":
            specialty.parse(mParser, "Specialty");
            break;
          case "timezone":
            setTimeZoneId(mParser.nextText());
            break;
          case "waittimeseconds":
            // Any failure while reading or parsing the number, not only a bad format, leaves the
            // wait time at 0.
            try {
              setWaitTimeSeconds(Integer.parseInt(mParser.nextText()));
            } catch (Exception e) {
              waitTimeSeconds = 0;
            }
            break;
          case "latitude":
            try {
              setLatitude(Double.parseDouble(mParser.nextText()));
              // Values beyond ±90 degrees are not valid latitudes and are replaced by 0, as is
              // unparsable text; for example, "95.2" becomes 0 while "-45.5" is kept.
              if (Math.abs(latitude) > 90) {
                setLatitude(0);
              }
            } catch (NumberFormatException e) {
              setLatitude(0);
            }
            break;
          case "longitude":
            try {
              setLongitude(Double.parseDouble(mParser.nextText()));
              // The same rule applies to longitude with a ±180 limit.
              if (Math.abs(longitude) > 180) {
                setLongitude(0);
              }
            } catch (NumberFormatException e) {
              setLongitude(0);
            }
            break;
          case "radius":
            try {
              // The radius is floored at 100: "40" gives 100, "250" stays 250, and unparsable text
              // also gives 100.
              setRadius(Math.max(Integer.parseInt(mParser.nextText()), 100));
            } catch (NumberFormatException e) {
              setRadius(100);
            }
            break;
          case "geolocationdisabled":
            // Boolean.parseBoolean returns true only for "true" in any letter case; anything else,
            // including empty text, gives false.
            setGeolocationDisabled(Boolean.parseBoolean(mParser.nextText()));
            break;
        }
      }
      eventType = mParser.next();
    }
  }

  private void setWaitTimeSeconds(int waitTimeSeconds) {
    this.waitTimeSeconds = waitTimeSeconds;
  }

  private void setTimeZoneId(String timeZoneId) {
    this.timeZoneId = timeZoneId;
  }

  private void setDisplayAddress(String address) {
    this.displayAddress = address;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The hash depends only on id, matching equals; a null id contributes 0, so the result is 31.
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Objects of a different class, subclasses included, are never equal to this one.
    if (getClass() != obj.getClass())
      return false;
    Department other = (Department) obj;
    // Two null ids count as equal; otherwise the ids must match by String.equals.
    if (id == null) {
      if (other.id != null)
        return false;
    } else if (!id.equals(other.id))
      return false;
    return true;
  }

  public Address getAddress() {
    return address;
  }

  public String getArrivalLocation() {
    return arrivalLocation;
  }

  private void setArrivalLocation(String arrivalLocation) {
    this.arrivalLocation = arrivalLocation;
  }

  public Category getCenter() {
    return center;
  }

  public String getId() {
    return id;
  }

  private void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  /**
   * @return The department's name; same as {@link #getName()}.
   */
  public String getDepartmentName() {
    return name;
  }

  private void setName(String name) {
    this.name = name;
  }

  /**
   * The scheduling phone takes priority over the general phone whenever it has any non-blank text.
   */
  public String getPhone() {
    if (!StringUtils.isNullOrWhiteSpace(schedulingPhone)) {
      return schedulingPhone;
    }

    return phone;
  }

  private void setPhone(String phone) {
    this.phone = phone;
  }

  public Category getSpecialty() {
    return specialty;
  }

  public String getDisplayAddress() {
    return displayAddress;
  }

  /**
   * Returns null when no time zone id was parsed. A non-empty id that Java does not recognize
   * gives the GMT zone, as TimeZone.getTimeZone does.
   */
  public TimeZone getTimeZone() {
    if (!TextUtil.isEmpty(timeZoneId)) {
      return TimeZone.getTimeZone(timeZoneId);
    }
    return null;
  }

  private void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  private void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  /**
   * Builds a new LatLng on each call; after the range checks in parse, a missing or rejected
   * coordinate shows up as 0.
   */
  public LatLng getLatLng() {
    return new LatLng(latitude, longitude);
  }

  private void setRadius(int radius) {
    this.radius = radius;
  }

  public int getRadius() {
    return radius;
  }

  private void setGeolocationDisabled(boolean geolocationDisabled) {
    this.geolocationDisabled = geolocationDisabled;
  }

  public boolean isGeolocationDisabled() {
    return geolocationDisabled;
  }

  private void setSchedulingPhone(String phone) {
    schedulingPhone = phone;
  }

  @Nullable
  public String getArrivalInstructions() {
    return arrivalInstructions;
  }
}
