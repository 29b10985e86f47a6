package com.pririza.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hospital from the search feed (recordtype hospital). Every field stays the text the feed sent.
 */
public class Hospital implements Parcelable {

	private String id;
	private String locationName;
	private String distance;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String phone;
	private String waitTime;
	private String waitTimeCode;
	private String waitTimeIsClosed;
	private String careNowNumber;
	private String latitude;
	private String longitude;
	private String hours;
	private String whoWeAre;
	private String website;
	private String allowHMP;

	public Hospital() {

	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private Hospital(Parcel in) {
		id = in.readString();
		locationName = in.readString();
		distance = in.readString();
		address = in.readString();
		city = in.readString();
		state = in.readString();
		zip = in.readString();
		phone = in.readString();
		waitTime = in.readString();
		waitTimeCode = in.readString();
		waitTimeIsClosed = in.readString();
		careNowNumber = in.readString();
		latitude = in.readString();
		longitude = in.readString();
		hours = in.readString();
		whoWeAre = in.readString();
		website = in.readString();
		allowHMP = in.readString();
	}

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

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public void setWhoWeAre(String whoWeAre) {
		this.whoWeAre = whoWeAre;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setAllowHMP(String allowHMP) {
		this.allowHMP = allowHMP;
	}

	/**
	 * Builds the Facility that the location detail and map screens show, with location type
	 * "hospital". Distance and coordinates are converted only when the feed sent them.
	 */
	public Facility toFacility() {
		Facility facility = new Facility();
		facility.setLocationID(id);
		facility.setLocationType("hospital");
		facility.setName(locationName);
		facility.setPrimaryOfficeAddressLine1(address);
		facility.setCity(city);
		facility.setState(state);
		facility.setZip(zip);
		facility.setPhone(phone);
		facility.setWaitTime(waitTime);
		facility.setWaitTimeCode(waitTimeCode);
		facility.setCareNowNumber(careNowNumber);
		facility.setHours(hours);
		facility.setWhoWeAre(whoWeAre);
		facility.setWebsite(website);
		if (waitTimeIsClosed != null) {
			facility.setWaitTimeIsClosed(waitTimeIsClosed);
		}
		if (allowHMP != null) {
			facility.setAllowHMP(allowHMP);
		}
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
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(locationName);
		out.writeString(distance);
		out.writeString(address);
		out.writeString(city);
		out.writeString(state);
		out.writeString(zip);
		out.writeString(phone);
		out.writeString(waitTime);
		out.writeString(waitTimeCode);
		out.writeString(waitTimeIsClosed);
		out.writeString(careNowNumber);
		out.writeString(latitude);
		out.writeString(longitude);
		out.writeString(hours);
		out.writeString(whoWeAre);
		out.writeString(website);
		out.writeString(allowHMP);
	}

	public static final Parcelable.Creator<Hospital> CREATOR = new Parcelable.Creator<Hospital>() {
		@Override
		public Hospital createFromParcel(Parcel in) {
			return new Hospital(in);
		}

		@Override
		public Hospital[] newArray(int size) {
			return new Hospital[size];
		}
	};
}
