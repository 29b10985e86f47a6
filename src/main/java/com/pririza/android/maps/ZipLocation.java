/*
 * Geocodes a zip code to a LatLng once, in the constructor, and keeps both for later reads; the
 * location stays null when the lookup fails.
 */
package com.pririza.android.maps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

public class ZipLocation {
	private String mZipCode = "";
	private LatLng mLocation = null;
	
	public ZipLocation(Context context, String zipCode) {
		mZipCode = zipCode;
		mLocation = getAddressForZip(context, zipCode);
	}
	
	public String getZipCode() {
		return mZipCode;
	}
	
	public LatLng getLocation() {
		return mLocation;
	}
	
	LatLng getAddressForZip(Context context, String zipCode) {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		LatLng p1 = null;
		
		try {
			// Adds the country to the query, so "12345" is searched as "12345 US".
			String str = zipCode + " US";
			List<Address> addresses = geocoder.getFromLocationName(str, 1); 
			for( Address add: addresses) {
				Log.e("debug", add.toString());
			}
			int count = 0;
			//retry up to 10 times while no result is returned
			while(addresses.size() == 0 && count < 10) {
				addresses = geocoder.getFromLocationName(str, 1);
				count++;
			}
			
			if(addresses.size() > 0) {
				Address address = addresses.get(0);
				p1 = new LatLng(address.getLatitude(), address.getLongitude());
			}
		} catch (Exception e) {
			System.out.print(e.getMessage());
		}
		return p1;
	}
}
