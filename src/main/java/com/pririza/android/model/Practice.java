package com.pririza.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A practice from the search feed (recordtype practice). Every field stays the text the feed sent.
 */
public class Practice implements Parcelable {

	private String id;
	private String locationName;
	private String distance;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String phone;
	private String hours;
	private String waitTimeIsClosed;
	private String careNowNumber;
	private String locationImage;
	private String specialty1;
	private String specialty2;
	private String specialty3;
	private String website;
	private String whoWeAre;
	private String waitTimeCode;
	private String latitude;
	private String longitude;
	private String waitTime;

	public Practice() {

	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private Practice(Parcel in) {
		id = in.readString();
		locationName = in.readString();
		distance = in.readString();
		address = in.readString();
		city = in.readString();
		state = in.readString();
		zip = in.readString();
		phone = in.readString();
		hours = in.readString();
		waitTimeIsClosed = in.readString();
		careNowNumber = in.readString();
		locationImage = in.readString();
		specialty1 = in.readString();
		specialty2 = in.readString();
		specialty3 = in.readString();
		website = in.readString();
		whoWeAre = in.readString();
		waitTimeCode = in.readString();
		latitude = in.readString();
		longitude = in.readString();
		waitTime = in.readString();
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

	public void setHours(String hours) {
		this.hours = hours;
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

	public String getSpecialty1() {
		return specialty1;
	}

	public void setSpecialty1(String specialty1) {
		this.specialty1 = specialty1;
	}

	public String getSpecialty2() {
		return specialty2;
	}

	public void setSpecialty2(String specialty2) {
		this.specialty2 = specialty2;
	}

	public String getSpecialty3() {
		return specialty3;
	}

	public void setSpecialty3(String specialty3) {
		this.specialty3 = specialty3;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setWhoWeAre(String whoWeAre) {
		this.whoWeAre = whoWeAre;
	}

	public void setWaitTimeCode(String waitTimeCode) {
		this.waitTimeCode = waitTimeCode;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(String waitTime) {
		this.waitTime = waitTime;
	}

	/**
	 * Builds the Facility that the location detail and map screens show, with location type
	 * "practice". Distance and coordinates are converted only when the feed sent them.
	 */
	public Facility toFacility() {
		Facility facility = new Facility();
		facility.setLocationID(id);
		facility.setLocationType("practice");
		facility.setName(locationName);
		facility.setPrimaryOfficeAddressLine1(address);
		facility.setCity(city);
		facility.setState(state);
		facility.setZip(zip);
		facility.setPhone(phone);
		facility.setHours(hours);
		facility.setCareNowNumber(careNowNumber);
		facility.setSpecialty1(specialty1);
		facility.setSpecialty2(specialty2);
		facility.setSpecialty3(specialty3);
		facility.setWebsite(website);
		facility.setWhoWeAre(whoWeAre);
		facility.setWaitTimeCode(waitTimeCode);
		facility.setWaitTime(waitTime);
		if (waitTimeIsClosed != null) {
			facility.setWaitTimeIsClosed(waitTimeIsClosed);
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
		out.writeString(hours);
		out.writeString(waitTimeIsClosed);
		out.writeString(careNowNumber);
		out.writeString(locationImage);
		out.writeString(specialty1);
		out.writeString(specialty2);
		out.writeString(specialty3);
		out.writeString(website);
		out.writeString(whoWeAre);
		out.writeString(waitTimeCode);
		out.writeString(latitude);
		out.writeString(longitude);
		out.writeString(waitTime);
	}

	public static final Parcelable.Creator<Practice> CREATOR = new Parcelable.Creator<Practice>() {
		@Override
		public Practice createFromParcel(Parcel in) {
			return new Practice(in);
		}

		@Override
		public Practice[] newArray(int size) {
			return new Practice[size];
		}
	};
}
