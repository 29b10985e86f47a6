/*
 * Holds a location from the search feed as raw strings, filled through setters, and converts it on
 * demand into the Facility that the rest of the app shows. toFacility copies the text fields
 * unchanged, turns distance and coordinates into doubles, and asks the subclass for the location
 * type. The Parcel constructor and writeToParcel list the same nineteen strings in the same order,
 * and the subclasses append their own after them. Any subclass without extra fields only has to
 * supply getLocationType and a CREATOR.
 */
package com.pririza.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of Hospital, Practice, UrgentCare and Pharmacy: a location from the search feed. Every
 * field stays the text the feed sent. The subclasses name their location type and write their own
 * fields after this part in writeToParcel.
 */
public abstract class SearchLocation implements Parcelable {

	/**
	 * Passed to Facility as its location ID, not as the numeric Entity id.
	 */
	private String id;
	private String locationName;
	/**
	 * Kept as text until toFacility parses it; the latitude and longitude fields below are handled
	 * the same way.
	 */
	private String distance;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String phone;
	private String hours;
	private String waitTime;
	private String waitTimeCode;
	private String waitTimeIsClosed;
	private String careNowNumber;
	private String locationImage;
	private String website;
	private String whoWeAre;
	private String latitude;
	private String longitude;
	/** Sent only for hospitals and urgent cares; null for the others. */
	private String allowHMP;

	protected SearchLocation() {

	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	protected SearchLocation(Parcel in) {
		id = in.readString();
		locationName = in.readString();
		distance = in.readString();
		address = in.readString();
		city = in.readString();
		state = in.readString();
		zip = in.readString();
		phone = in.readString();
		hours = in.readString();
		waitTime = in.readString();
		waitTimeCode = in.readString();
		waitTimeIsClosed = in.readString();
		careNowNumber = in.readString();
		locationImage = in.readString();
		website = in.readString();
		whoWeAre = in.readString();
		latitude = in.readString();
		longitude = in.readString();
		allowHMP = in.readString();
	}

	/**
	 * @return the location type of the Facility that toFacility builds
	 */
	protected abstract String getLocationType();

	public void setId(String id) {
		this.id = id;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	/**
	 * @return the distance in miles as the feed wrote it, or null
	 */
	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public String getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(String waitTime) {
		this.waitTime = waitTime;
	}

	public void setWaitTimeCode(String waitTimeCode) {
		this.waitTimeCode = waitTimeCode;
	}

	public void setWaitTimeIsClosed(String waitTimeIsClosed) {
		this.waitTimeIsClosed = waitTimeIsClosed;
	}

	public void setCareNowNumber(String careNowNumber) {
		this.careNowNumber = careNowNumber;
	}

	public void setLocationImage(String locationImage) {
		this.locationImage = locationImage;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setWhoWeAre(String whoWeAre) {
		this.whoWeAre = whoWeAre;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setAllowHMP(String allowHMP) {
		this.allowHMP = allowHMP;
	}

	/**
	 * Builds the Facility that the location detail and map screens show, with this location's
	 * type. Distance and coordinates are converted only when the feed sent them; the closed and
	 * allowHMP flags keep the facility's defaults when the feed sent none.
	 */
	public Facility toFacility() {
		// Text fields are passed on even when null; only the fields checked below keep the
		// Facility's own values when the feed sent nothing.
		Facility facility = new Facility();
		facility.setLocationID(id);
		facility.setLocationType(getLocationType());
		facility.setName(locationName);
		facility.setPrimaryOfficeAddressLine1(address);
		facility.setCity(city);
		facility.setState(state);
		facility.setZip(zip);
		facility.setPhone(phone);
		facility.setHours(hours);
		facility.setWaitTime(waitTime);
		facility.setWaitTimeCode(waitTimeCode);
		facility.setCareNowNumber(careNowNumber);
		facility.setWebsite(website);
		facility.setWhoWeAre(whoWeAre);
		// An empty string is still passed on here; only null leaves the Facility's default in
		// place.
		if (waitTimeIsClosed != null) {
			facility.setWaitTimeIsClosed(waitTimeIsClosed);
		}
		if (allowHMP != null) {
			facility.setAllowHMP(allowHMP);
		}
		// Example: "2.5" sets 2.5, while null or "" leaves distance as Facility sets it. Text that
		// is not a number, such as "abc", makes Double.valueOf throw NumberFormatException out of
		// toFacility; latitude and longitude below behave the same way.
		if (distance != null && distance.length() > 0) {
			facility.setDistance(Double.valueOf(distance));
		}
		if (latitude != null && latitude.length() > 0) {
			facility.setLatitude(Double.valueOf(latitude));
		}
		if (longitude != null && longitude.length() > 0) {
			facility.setLongitude(Double.valueOf(longitude));
		}
		return facility;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are needed.
		return 0;
	}

	/**
	 * Writes this part first; the subclass constructors read it back through
	 * SearchLocation(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order must match SearchLocation(Parcel); a subclass writes its own fields after these.
		out.writeString(id);
		out.writeString(locationName);
		out.writeString(distance);
		out.writeString(address);
		out.writeString(city);
		out.writeString(state);
		out.writeString(zip);
		out.writeString(phone);
		out.writeString(hours);
		out.writeString(waitTime);
		out.writeString(waitTimeCode);
		out.writeString(waitTimeIsClosed);
		out.writeString(careNowNumber);
		out.writeString(locationImage);
		out.writeString(website);
		out.writeString(whoWeAre);
		out.writeString(latitude);
		out.writeString(longitude);
		out.writeString(allowHMP);
	}
}
