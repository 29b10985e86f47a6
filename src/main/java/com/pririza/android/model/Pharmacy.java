/*
 * Pharmacy adds no fields of its own. It parcels only the SearchLocation part and names its
 * Facility type "pharmacy".
 */
package com.pririza.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pharmacy from the search feed (recordtype pharmacy).
 */
public class Pharmacy extends SearchLocation {

	public Pharmacy() {

	}

	private Pharmacy(Parcel in) {
		super(in);
	}

	@Override
	protected String getLocationType() {
		return "pharmacy";
	}

	/**
	 * Parcel uses this to rebuild a Pharmacy through the private constructor.
	 */
	public static final Parcelable.Creator<Pharmacy> CREATOR = new Parcelable.Creator<Pharmacy>() {
		@Override
		public Pharmacy createFromParcel(Parcel in) {
			return new Pharmacy(in);
		}

		@Override
		public Pharmacy[] newArray(int size) {
			return new Pharmacy[size];
		}
	};
}
