/*
 * Adds three specialty strings to the SearchLocation fields. It parcels them after the base part
 * and copies them into the Facility it builds, with the type "practice".
 */
package com.pririza.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A practice from the search feed (recordtype practice), with up to three specialties.
 */
public class Practice extends SearchLocation {

	private String specialty1;
	private String specialty2;
	private String specialty3;

	public Practice() {

	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private Practice(Parcel in) {
		// super(in) must run first, because the base fields come before the specialties in the
		// Parcel.
		super(in);
		specialty1 = in.readString();
		specialty2 = in.readString();
		specialty3 = in.readString();
	}

	@Override
	protected String getLocationType() {
		return "practice";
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

	/**
	 * Adds the specialties to the Facility that SearchLocation builds.
	 */
	@Override
	public Facility toFacility() {
		// The base Facility already has type "practice" from getLocationType; specialties that are
		// null are passed on as null.
		Facility facility = super.toFacility();
		facility.setSpecialty1(specialty1);
		facility.setSpecialty2(specialty2);
		facility.setSpecialty3(specialty3);
		return facility;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Calling super first keeps the same order that Practice(Parcel) reads.
		super.writeToParcel(out, flags);
		out.writeString(specialty1);
		out.writeString(specialty2);
		out.writeString(specialty3);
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
