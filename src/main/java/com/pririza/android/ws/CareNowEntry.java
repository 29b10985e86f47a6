/*
 * Immutable pair of a location name and phone number from one record.
 */
package com.pririza.android.ws;

public class CareNowEntry {
	public final String locationName;
	public final String phone;

	public CareNowEntry(String locationName, String phone) {
		this.locationName = locationName;
		this.phone = phone;

	}
}
