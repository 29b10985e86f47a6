/*
 * UrgentCare adds no fields of its own. It parcels only the SearchLocation part and names its
 * Facility type "urgentcare".
 */
package com.pririza.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An urgent care from the search feed (recordtype urgentcare).
 */
public class UrgentCare extends SearchLocation {

	public UrgentCare() {

	}

	private UrgentCare(Parcel in) {
		super(in);
	}

	@Override
	protected String getLocationType() {
		return "urgentcare";
	}

	/**
	 * Parcel uses this to rebuild an UrgentCare through the private constructor; no fields are
	 * added after the base part.
	 */
	public static final Parcelable.Creator<UrgentCare> CREATOR = new Parcelable.Creator<UrgentCare>() {
		@Override
		public UrgentCare createFromParcel(Parcel in) {
			return new UrgentCare(in);
		}

		@Override
		public UrgentCare[] newArray(int size) {
			return new UrgentCare[size];
		}
	};
}
