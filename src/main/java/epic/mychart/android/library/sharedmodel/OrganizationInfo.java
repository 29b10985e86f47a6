/*
 * Describes an organization, which may be an external one reached through a community link, with
 * its id, name, logo URL, link type, link status and last refresh date. It can be built from an
 * XML element through parse, from a Parcel, from a caret-separated string, or from an
 * IOrganizationInfo. The Parcel constructor and writeToParcel must keep the same field order and
 * encodings. getLogoImageUrl turns the stored logo path into a full image URL through
 * ImageUrlBuilder.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ImageUrlBuilder;
import epic.mychart.android.library.images.LogoProvider;
import epic.mychart.android.library.utilities.CommunityUtils;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OrganizationInfo implements IParcelable, LogoProvider {
  private String id = "";
  private String name = "";
  private String logoUrl = "";
  private boolean external;
  private PEOrganizationInfo.OrganizationLinkType linkType = PEOrganizationInfo.OrganizationLinkType.Undefined;
  private CommunityUtils.CommunityUpdateStatus linkStatus = CommunityUtils.CommunityUpdateStatus.Blank;
  private Date lastRefreshDate;

  public OrganizationInfo() {
  }

  public OrganizationInfo(boolean external) {
    this.external = external;
  }

  public OrganizationInfo(@Nullable String id, @Nullable String name, boolean external) {
    this.id = id;
    this.name = name;
    this.external = external;
  }

  /**
   * Reads in writeToParcel order: id, name, external flag as a one-element array, logo URL, link
   * status code, link type code, then the refresh time in milliseconds.
   */
  public OrganizationInfo(Parcel source) {
    boolean[] externalArray = new boolean[1];
    id = source.readString();
    name = source.readString();
    source.readBooleanArray(externalArray);
    external = externalArray[0];
    logoUrl = source.readString();
    linkStatus = CommunityUtils.CommunityUpdateStatus.getEnum(source.readInt());
    setLinkType(source.readInt());
    long time = source.readLong();
    // -1 marks a missing date, so lastRefreshDate stays null in that case.
    if (time != -1) {
      lastRefreshDate = new Date(time);
    }
  }

  public static final Parcelable.Creator<OrganizationInfo> CREATOR = new Parcelable.Creator<OrganizationInfo>() {
    public OrganizationInfo createFromParcel(Parcel source) {
      return new OrganizationInfo(source);
    }

    public OrganizationInfo[] newArray(int size) {
      return new OrganizationInfo[size];
    }
  };

  // constructor for when only the object's string version is provided
  public OrganizationInfo(String stringVal) {
    // A null string leaves every field at its default: empty id, name and logo URL, not external,
    // Undefined link type and Blank link status.
    if (stringVal == null) {
      return;
    }
    // Org Id ^ Org Name ^ Link Status ^ Logo URL
    // split the string into component strings
    String[] params = stringVal.split("\\^", -1);

    // Any other number of parts leaves the defaults in place. A third part that is not an integer
    // makes Integer.parseInt throw NumberFormatException out of this constructor.
    if (params.length == 4) {
      // construct the object from its parts
      this.id = params[0];
      this.name = params[1];
      this.linkStatus = CommunityUtils.CommunityUpdateStatus.getEnum(Integer.parseInt(params[2]));
      this.logoUrl = params[3];
      // Only the four-part string form marks the organization as external here.
      this.external = true;
    }
  }

  /**
   * Constructor that creates an {@link OrganizationInfo} based on an {@link IOrganizationInfo}.
   *
   * @param organizationInfo The {@link IOrganizationInfo} to use to create this object.
   */
  public OrganizationInfo(IOrganizationInfo organizationInfo) {
    this.id = organizationInfo.getOrganizationID();
    this.name = organizationInfo.getOrganizationName();
    this.linkStatus = CommunityUtils.CommunityUpdateStatus.getEnum(organizationInfo.getLinkStatus());
    this.logoUrl = organizationInfo.getLogoUrl();
    this.external = organizationInfo.isExternal();
    this.linkType = PEOrganizationInfo.OrganizationLinkType.getEnum(organizationInfo.getOrganizationLinkType());
    this.lastRefreshDate = organizationInfo.getLastRefreshDate();
  }

  public void setExternal(boolean external) {
    this.external = external;
  }

  public void setLinkType(int linkType) {
    this.linkType = PEOrganizationInfo.OrganizationLinkType.getEnum(linkType);
  }

  public void setLastRefreshDate(Date lastRefreshDate) {
    this.lastRefreshDate = lastRefreshDate;
  }

  /**
   * A null link type is replaced by Undefined and stored, so later calls return the same value.
   */
  public PEOrganizationInfo.OrganizationLinkType getLinkType() {
    if (linkType == null)
      linkType = PEOrganizationInfo.OrganizationLinkType.Undefined;

    return linkType;
  }

  public Date getLastRefreshDate() {
    return lastRefreshDate;
  }

  @Override
  public void parse(XmlPullParser mParser, String endTag) throws XmlPullParserException, IOException {
    int eventType = mParser.next();

    while (XmlUtils.isNotEndTag(mParser, eventType, endTag)) {
      if (eventType == XmlPullParser.START_TAG) {
        String tag = XmlUtils.getTagName(mParser);
        // Lower-casing with Locale.US keeps matching stable in locales with different case rules,
        // such as the Turkish dotted and dotless i; unknown tags are skipped.
        String tagCompare = tag.toLowerCase(Locale.US);
        switch (tagCompare) {
          case "organizationid":
            setId(mParser.nextText());
            break;
          case "organizationname":
            setName(mParser.nextText());
            break;
          case "isexternal":
            setExternalFromString(mParser.nextText());
            break;
          case "logourl":
            setLogoUrl(mParser.nextText());
            break;
          case "organizationlinktype":
            try {
              // Text that fails to parse falls back to link type code 0.
              setLinkType(Integer.parseInt(mParser.nextText()));
            } catch (Exception ex) {
              setLinkType(0);
            }
            break;
          case "lastrefreshdate":
            setLastRefreshDate(DateFormatUtils.parseDate(mParser.nextText()));
            break;
          default:
            break;
        }
      }
      eventType = mParser.next();
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(name);
    boolean[] externalArray = new boolean[1];
    externalArray[0] = this.external;
    dest.writeBooleanArray(externalArray);
    dest.writeString(logoUrl);
    // A null link status is written as Blank's code, so an object read back gets Blank rather than
    // null.
    if (linkStatus != null) {
      dest.writeInt(linkStatus.getValue());
    } else {
      dest.writeInt(CommunityUtils.CommunityUpdateStatus.Blank.getValue());
    }
    dest.writeInt(linkType.getValue());
    // A null date is written as -1, the marker the Parcel constructor checks for.
    dest.writeLong((lastRefreshDate == null) ? -1 : lastRefreshDate.getTime());
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setExternalFromString(String external) {
    // Boolean.valueOf gives true only for "true" in any letter case; null or any other text gives
    // false.
    this.external = Boolean.valueOf(external);
  }

  public void setLogoUrl(String logoUrl) {
    this.logoUrl = logoUrl;
  }

  public Boolean getExternal() {
    return external;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * @return The organization's id; same as {@link #getId()}.
   */
  public String getOrganizationId() {
    return id;
  }

  /**
   * @return The organization's name; same as {@link #getName()}.
   */
  public String getOrganizationName() {
    return name;
  }

  /**
   * @return True if this is another organization reached through the community link.
   */
  public boolean isExternal() {
    return external;
  }

  /**
   * @return True if this is another organization whose linked account is active: its data can be
   * requested.
   */
  public boolean isActive() {
    // True only for an external organization whose link status is not
    // MissingDataDueToInactiveAccount; an organization that is not external is never active.
    return external && linkStatus != CommunityUtils.CommunityUpdateStatus.MissingDataDueToInactiveAccount;
  }

  /**
   * @return True if the organization's data comes through the community (Hospital To Go) link.
   */
  public boolean isHospitalToGo() {
    return external;
  }

  public CommunityUtils.CommunityUpdateStatus getLinkStatus() {
    return linkStatus;
  }

  @Override
  public String getLogoUrl() {
    return logoUrl;
  }

  @Override
  public String getLogoImageUrl() {
    return ImageUrlBuilder.buildImageUrl(getLogoUrl());
  }
}
