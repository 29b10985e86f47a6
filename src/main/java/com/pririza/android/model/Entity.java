/*
 * Holds the fields that doctors and facilities share, and moves them between Parcels, the
 * favorites database and display text. The Parcel constructor and writeToParcel must list the same
 * fields in the same order, and the subclasses append their own fields after this part.
 * asContentValues gives the shared database columns, to which the subclasses add theirs.
 * getCityStateZip and getAddress build display text and leave out any part that is null or empty.
 */
package com.pririza.android.model;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of Doctor and Facility: the database id, the name, the primary office address, phone,
 * coordinates, distance and website that both carry, and the selected flag of the favorites list.
 * The subclasses write their own fields after this part in writeToParcel and asContentValues.
 */
public abstract class Entity implements Parcelable {

	/**
	 * Set through setId or read from a Parcel; asContentValues does not write it.
	 */
	private int id;
	private String name;
	private String primaryOfficeAddressLine1;
	private String city;
	private String state;
	private String zip;
	private String phone;
	private double latitude;
	private double longitude;
	/**
	 * Stored as a number here, where SearchLocation keeps the feed's text.
	 */
	private double distance;
	protected String website;
	/**
	 * Not written to the Parcel, so an entity rebuilt from one always has a null icon.
	 */
	private Bitmap icon;
	/**
	 * Also not parcelled: a Parcel copy always starts unselected.
	 */
	private boolean selected;

	public Entity() {

	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	protected Entity(Parcel in) {
		// Any change here must be made in writeToParcel too, or every later field is read from the
		// wrong position.
		id = in.readInt();
		name = in.readString();
		primaryOfficeAddressLine1 = in.readString();
		city = in.readString();
		state = in.readString();
		zip = in.readString();
		phone = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		distance = in.readDouble();
		website = in.readString();
	}

	/**
	 * Copies the fields of another entity.
	 */
	protected Entity(Entity entity) {
		// Copies every field, including icon and selected, which the Parcel path drops; the icon
		// is the same Bitmap object, not a copy of it.
		id = entity.getId();
		name = entity.name;
		primaryOfficeAddressLine1 = entity.getPrimaryOfficeAddressLine1();
		city = entity.getCity();
		state = entity.getState();
		zip = entity.getZip();
		phone = entity.getPhone();
		latitude = entity.getLatitude();
		longitude = entity.getLongitude();
		distance = entity.getDistance();
		website = entity.website;
		icon = entity.getIcon();
		selected = entity.isSelected();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrimaryOfficeAddressLine1() {
		return primaryOfficeAddressLine1;
	}

	public void setPrimaryOfficeAddressLine1(String primaryOfficeAddressLine1) {
		this.primaryOfficeAddressLine1 = primaryOfficeAddressLine1;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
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

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the distance in miles from the location the search was made from
	 */
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	/**
	 * @return the photo already loaded for this entity, or null when the image must be fetched
	 */
	public Bitmap getIcon() {
		return icon;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Builds "City, ST Zip"; a part that is null or empty is left out with its separator.
	 */
	public String getCityStateZip() {
		// Example: city "Charlotte", state null, zip "28202" gives "Charlotte 28202"; with city ""
		// and state "NC" the comma is left out and the result is "NC". The result is never null,
		// only empty.
		StringBuilder text = new StringBuilder();
		if (city != null && city.length() > 0) {
			text.append(city);
		}
		if (state != null && state.length() > 0) {
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(state);
		}
		if (zip != null && zip.length() > 0) {
			if (text.length() > 0) {
				text.append(" ");
			}
			text.append(zip);
		}
		return text.toString();
	}

	/**
	 * @return the street line and, on a second line, "City, ST Zip"; null when neither is known
	 */
	public String getAddress() {
		// Example: street "1 Main St" with no city, state or zip returns just "1 Main St", without
		// a trailing newline.
		String cityStateZip = getCityStateZip();
		if (primaryOfficeAddressLine1 == null || primaryOfficeAddressLine1.length() == 0) {
			return cityStateZip.length() > 0 ? cityStateZip : null;
		}
		if (cityStateZip.length() == 0) {
			return primaryOfficeAddressLine1;
		}
		return primaryOfficeAddressLine1 + "\n" + cityStateZip;
	}

	/**
	 * The columns that the favorite doctors and facilities tables share. The id is not written:
	 * the tables number their rows themselves.
	 */
	public ContentValues asContentValues() {
		// Name and website are not put here; the subclass that extends this adds its own columns.
		ContentValues cv = new ContentValues();
		cv.put("primaryOfficeAddressLine1", primaryOfficeAddressLine1);
		cv.put("city", city);
		cv.put("state", state);
		cv.put("zip", zip);
		cv.put("primaryOfficePhone1", phone);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("distance", distance);
		return cv;
	}

	/**
	 * Writes this part first; the subclass constructors read it back through Entity(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order must match Entity(Parcel); icon and selected are left out.
		out.writeInt(id);
		out.writeString(name);
		out.writeString(primaryOfficeAddressLine1);
		out.writeString(city);
		out.writeString(state);
		out.writeString(zip);
		out.writeString(phone);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeDouble(distance);
		out.writeString(website);
	}
}
