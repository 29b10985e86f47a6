/*
 * Holds one care location on top of Entity and converts it between an Android Parcel,
 * ContentValues for database writes, and a Cursor row read by column position. The Parcel
 * constructor reads this class's fields in exactly the order writeToParcel writes them, after the
 * Entity part that the superclass handles. getImageID and getLocationTypeIcon derive display
 * values from the location ID and the location type string.
 */
package com.pririza.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pririza.android.R;

public class Facility extends Entity implements Parcelable {

	private String locationID;
	/**
	 * These string coordinates are not set by loadFromCursor, which passes doubles to the
	 * inherited setLatitude and setLongitude; they travel only through the Parcel.
	 */
	private String latitude;
	private String longitude;
	private String locationType;
	private String specialty1;
	private String specialty2;
	private String specialty3;
	private String waitTimeCode;
	private String waitTime;	
	private String careNowNumber;
	private String hours;
	private String whoWeAre;
	
	/**
	 * Both default to "0" for a new instance; the Parcel constructor and, for allowHMP,
	 * loadFromCursor replace them with whatever value they read.
	 */
	private String allowHMP ="0";
	private String waitTimeIsClosed ="0";

	public Facility() {

	}

	/**
	 * Reads in the same order writeToParcel writes; website is a field inherited from Entity but
	 * is read at its slot in this class's sequence.
	 */
	private Facility(Parcel in) {
		super(in);
		locationID = in.readString();
		latitude = in.readString();
		longitude = in.readString();
		locationType = in.readString();
		specialty1 = in.readString();
		specialty2 = in.readString();
		specialty3 = in.readString();
		waitTimeCode = in.readString();
		website = in.readString();
		waitTime = in.readString();
		careNowNumber = in.readString();
		hours = in.readString();
		whoWeAre = in.readString();
		allowHMP = in.readString();
		waitTimeIsClosed = in.readString();
	}

	public String getWaitTimeIsClosed() {
		return waitTimeIsClosed;
	}

	public void setWaitTimeIsClosed(String waitTimeIsClosed) {
		this.waitTimeIsClosed = waitTimeIsClosed;
	}
	
	public String getAllowHMP() {
		return allowHMP;
	}

	public void setAllowHMP(String allowHMP) {
		this.allowHMP = allowHMP;
	}

	public String getLocationType() {
		return locationType;
	}

	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}

	public String getLocationID() {
		return locationID;
	}

	public void setLocationID(String locationID) {
		this.locationID = locationID;
	}

	/**
	 * Returns the part after the first "~" when there is one: "12~345~6" gives "345" and "789"
	 * gives "789". locationID must be set before the call.
	 */
	public String getImageID() {
		if (locationID.contains("~"))
		{
			return locationID.split("~")[1];
		}
		else
		{
			return locationID;
		}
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

	public String getWaitTimeCode() {
		return waitTimeCode;
	}

	public void setWaitTimeCode(String waitTimeCode) {
		this.waitTimeCode = waitTimeCode;
	}

	@Override
	public String getWebsite() {
		return website;
	}	

	public String getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(String waitTime) {
		this.waitTime = waitTime;
	}
	
	/**
	 * Adds name, ID, type, specialties, website, contact fields and allowHMP to Entity's values.
	 * The string coordinates and the three wait-time fields are not written.
	 */
	@Override
	public ContentValues asContentValues() {	
		ContentValues cv = super.asContentValues();
		cv.put("name",this.getName());
		cv.put("locationID",this.locationID );
		cv.put("locationType", this.locationType );
		cv.put("specialty1", this.specialty1 );
		cv.put("specialty2", this.specialty2 );
		cv.put("specialty3",this.specialty3 );	
		cv.put("website", this.website );
		cv.put("careNowNumber", this.careNowNumber);
		cv.put("hours", this.hours);
		cv.put("whoWeAre", this.whoWeAre);
		cv.put("allowHMP", this.allowHMP);
		return cv;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Entity's fields go first, matching super(in) in the Parcel constructor.
		super.writeToParcel(out, flags);
		out.writeString(locationID);
		out.writeString(latitude);
		out.writeString(longitude);
		out.writeString(locationType);
		out.writeString(specialty1);
		out.writeString(specialty2);
		out.writeString(specialty3);
		out.writeString(waitTimeCode);
		out.writeString(website);
		out.writeString(waitTime);
		out.writeString(careNowNumber);
		out.writeString(hours);
		out.writeString(whoWeAre);
		out.writeString(allowHMP);
		out.writeString(waitTimeIsClosed);
	}

	public static final Parcelable.Creator<Facility> CREATOR = new Parcelable.Creator<Facility>() {
		@Override
		public Facility createFromParcel(Parcel in) {
			return new Facility(in);
		}

		@Override
		public Facility[] newArray(int size) {
			return new Facility[size];
		}
	};	

	/**
	 * Matches the type string exactly with contentEquals, so "Hospital" in another case or any
	 * unknown type gets the urgent-care icon. locationType must be non-null.
	 */
	public int getLocationTypeIcon() {
		if (locationType.contentEquals("hospital"))
			return R.drawable.android_tic_hospital;
		else if (locationType.contentEquals("practice"))
			return R.drawable.android_tic_practice;
		else if (locationType.contentEquals("pharmacy"))
			return R.drawable.android_tic_pharmacy;
		else
			return R.drawable.android_tic_urgentcare;
	}

	/**
	 * Reads by position: id, locationID, type, name, address, city, state, zip, phone, then
	 * latitude, longitude and distance as doubles at indexes 9 to 11. After the skipped pair it
	 * reads website, three specialties, careNowNumber, hours, whoWeAre and allowHMP at indexes 14
	 * to 21.
	 */
	public void loadFromCursor( Cursor cursor) {
		int index = 0;
		// make sure our indexing is in agreement with the columns
		this.setId(	cursor.getInt(index++));
		this.setLocationID( cursor.getString(index++));
		this.setLocationType( cursor.getString(index++));
		this.setName( cursor.getString(index++) );
		this.setPrimaryOfficeAddressLine1( cursor.getString(index++) );
		this.setCity( cursor.getString(index++) );
		this.setState( cursor.getString(index++) );
		this.setZip( cursor.getString(index++) );
		this.setPhone( cursor.getString(index++) );
		this.setLatitude( cursor.getDouble(index++) );
		this.setLongitude( cursor.getDouble(index++) );
		this.setDistance( cursor.getDouble(index++) );
		index += 2; // columns 12 and 13 are not loaded
		this.setWebsite( cursor.getString(index++));
		this.setSpecialty1( cursor.getString(index++));
		this.setSpecialty2( cursor.getString(index++));
		this.setSpecialty3( cursor.getString(index++));
		this.setCareNowNumber( cursor.getString(index++));
		this.setHours( cursor.getString(index++));
		this.setWhoWeAre( cursor.getString(index++));	
		// A null column replaces the "0" default with null.
		this.setAllowHMP( cursor.getString(index++));
		
	}

	public String getCareNowNumber() {
		return careNowNumber;
	}

	public void setCareNowNumber(String careNowNumber) {
		this.careNowNumber = careNowNumber;
	}

	public String getHours() {
		return hours;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public String getWhoWeAre() {
		return whoWeAre;
	}

	public void setWhoWeAre(String whoWeAre) {
		this.whoWeAre = whoWeAre;
	}
	
}
