/*
 * Holds one organization's ID, name, logo URL, link status, external flag, link type and last
 * refresh date, and exposes them through the organization and cacheable-image interfaces.
 * Instances come from the empty constructor, from a caret-delimited string that marks the result
 * external when it parses, or from explicit values. The shorter explicit constructor defaults the
 * link type to Undefined and the date to null. The Parcelable members write and read the fields in
 * one fixed order so the object can pass between Android components.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;

import java.util.Date;

/**
 * Data passed around representing all of the info for an Organization.
 */
public class PEOrganizationInfo implements Parcelable, IOrganizationInfo, ICacheableImageDataSource {

    private String _organizationId;
    private String _organizationName;
    private String _logoUrl;
    private int _linkStatus;
    private boolean _isExternal;
    /**
     * Holds an OrganizationLinkType value as a plain int; getEnum maps it back to a constant.
     */
    private int _organizationLinkType;
    private Date _refreshDate;

    /**
     * Regex separating the fields of a community link status string.
     */
    private static final String COMMUNITY_LINK_STATUS_FIELD_DELIMITER = "\\^";

    public PEOrganizationInfo() {

    }

    /**
     * Parses a string of the form ID^name^linkStatus^logoUrl into an external organization.
     */
    public PEOrganizationInfo(String stringFromGraphData) {
        // A null string leaves every field at its default: null strings, zero status and type,
        // false for external, and no date.
        if (stringFromGraphData == null) {
            return;
        }
        // The caret is escaped because it is a regex anchor. The -1 limit keeps trailing empty
        // fields, so "7^Clinic^1^" still yields four parts with an empty logo URL instead of
        // three.
        String[] split = stringFromGraphData.split(COMMUNITY_LINK_STATUS_FIELD_DELIMITER, -1);

        // Any other field count leaves the object at its defaults rather than failing. A
        // non-numeric status field makes parseInt throw NumberFormatException.
        if (split.length == 4) {
            _organizationId = split[0];
            _organizationName = split[1];
            _linkStatus = Integer.parseInt(split[2]);
            _logoUrl = split[3];
            _isExternal = true;
        }
    }

    public PEOrganizationInfo(String organizationID, String organizationName, String logoUrl,
                              int linkStatus, boolean isExternal) {
        this(organizationID, organizationName, logoUrl, linkStatus, isExternal,
                OrganizationLinkType.Undefined.getValue(), null);
    }

    public PEOrganizationInfo(String organizationID, String organizationName, String logoUrl,
                              int linkStatus, boolean isExternal, int organizationLinkType,
                              Date refreshDate) {
        this._organizationId = organizationID;
        this._organizationName = organizationName;
        this._logoUrl = logoUrl;
        this._linkStatus = linkStatus;
        this._isExternal = isExternal;
        this._organizationLinkType = organizationLinkType;
        this._refreshDate = refreshDate;
    }

    /**
     * Gives the image cache the same logo URL that getLogoUrl returns.
     */
    @Override
    public String getImageURL() {
        return _logoUrl;
    }

    @Override
    public String getLogoUrl() {
        return _logoUrl;
    }

    @Override
    public int getLinkStatus() {
        return _linkStatus;
    }

    @Override
    public String getOrganizationID() {
        return _organizationId;
    }

    @Override
    public String getOrganizationName() {
        return _organizationName;
    }

    @Override
    public boolean isExternal() {
        return _isExternal;
    }

    @Override
    public int getOrganizationLinkType() {
        return _organizationLinkType;
    }

    @Override
    public Date getLastRefreshDate() {
        return _refreshDate;
    }

    /**
     * Link types representing the way that a organization communicates and links with the user
     */
    public enum OrganizationLinkType {
        Undefined(0), MyChart(1), Fhir(2), Dxr(3);
        private int mValue;

        OrganizationLinkType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Scans the constants linearly, so 3 returns Dxr. A value that matches nothing, such as 7,
         * falls back to Undefined instead of throwing.
         */
        public static OrganizationLinkType getEnum(int organizationLinkTypeValue) {
            for (OrganizationLinkType organizationLinkType : OrganizationLinkType.values()){
                if (organizationLinkType.getValue() == organizationLinkTypeValue){
                    return organizationLinkType;
                }
            }

            return OrganizationLinkType.Undefined;
        }
    }

    // Begin Parcelable Implementation
    private PEOrganizationInfo(Parcel in) {
        // Reads must follow exactly the order used in writeToParcel; any mismatch would shift
        // every later field.
        _organizationId = in.readString();
        _organizationName = in.readString();
        _logoUrl = in.readString();
        _linkStatus = in.readInt();
        // The boolean travels as an int, with 1 meaning true.
        _isExternal = in.readInt() == 1;
        _organizationLinkType = in.readInt();
        long dateTimestamp = in.readLong();
        // -1 is the marker writeToParcel uses for a missing date.
        if (dateTimestamp != -1) {
            _refreshDate = new Date(dateTimestamp);
        } else {
            _refreshDate = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_organizationId);
        dest.writeString(_organizationName);
        dest.writeString(_logoUrl);
        dest.writeInt(_linkStatus);
        dest.writeInt(_isExternal ? 1 : 0);
        dest.writeInt(_organizationLinkType);
        // Parcel has no Date type, so the date is sent as epoch milliseconds, with -1 standing for
        // null.
        long refreshDateTimestamp = (_refreshDate != null) ? _refreshDate.getTime() : -1;
        dest.writeLong(refreshDateTimestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PEOrganizationInfo> CREATOR = new Creator<PEOrganizationInfo>() {
        @Override
        public PEOrganizationInfo createFromParcel(Parcel in) {
            return new PEOrganizationInfo(in);
        }

        @Override
        public PEOrganizationInfo[] newArray(int size) {
            return new PEOrganizationInfo[size];
        }
    };
    // End Parcelable Implementation
}
