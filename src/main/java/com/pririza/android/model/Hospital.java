/*
 * Hospital adds no fields of its own. It parcels only the SearchLocation part and names its
 * Facility type "hospital".
 */
package com.pririza.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hospital from the search feed (recordtype hospital).
 */
public class Hospital extends SearchLocation {

	public Hospital() {

	}

	private Hospital(Parcel in) {
		super(in);
	}

	@Override
	protected String getLocationType() {
		return "hospital";
	}

	/**
	 * Parcel uses this to rebuild a Hospital through the private constructor.
	 */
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
