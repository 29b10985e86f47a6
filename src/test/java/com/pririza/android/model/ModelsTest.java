/*
 * Round-trips Doctor, Facility and UrgentCare through a Bundle written to and read back from a
 * Parcel, which is how fragment arguments are saved, and checks that the fields the detail screens
 * read survive. It also turns UrgentCare and Practice search rows into Facility with toFacility.
 * It then checks the joined address, parsed distance, chosen icon and default flags that the
 * conversion fills in.
 */
package com.pririza.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.pririza.android.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Doctors and facilities as the screens pass them to each other (parcels in fragment arguments),
 * and the search results turned into the facility the location detail shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	/**
	 * The bundle is written into a parcel and read back with the type's class loader, so the value
	 * is rebuilt from its parcel form and is not the same object that went in. The data position
	 * must go back to 0 before readBundle, or reading would start after the written data.
	 */
	private static <T extends android.os.Parcelable> T throughBundle(T value, Class<T> type) {
		Bundle args = new Bundle();
		args.putParcelable("ARG", value);
		Parcel parcel = Parcel.obtain();
		args.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle read = parcel.readBundle(type.getClassLoader());
		parcel.recycle();
		return read.getParcelable("ARG");
	}

	@Test
	public void doctorKeepsItsOfficeAndPhoneThroughTheDetailArguments() {
		Doctor doctor = new Doctor();
		doctor.setDoctorId("42");
		doctor.setFirstName("Ann");
		doctor.setLastName("Lee");
		doctor.setPrimaryOfficeGroupName1("Heart Practice");
		doctor.setPrimaryOfficeAddressLine1("1 Main St");
		doctor.setCity("Town");
		doctor.setState("NC");
		doctor.setZip("27101");
		doctor.setPhone("555-0101");
		doctor.setLatitude(36.1);
		doctor.setLongitude(-80.2);
		doctor.setDistance(3.9);
		doctor.setWebsite("https://doctors.example/lee");
		doctor.setOpenScheduleURL("id=42");
		doctor.setStaffLocations(new ArrayList<String>(Arrays.asList("Main Hospital")));

		// LocationDetailMapFragment reads it back as an Entity.
		Entity entity = throughBundle((Entity) doctor, Entity.class);

		assertTrue(entity instanceof Doctor);
		Doctor read = (Doctor) entity;
		// getName joins first and last name with a space. getAddress puts the address line, a
		// newline, and then the city, state and zip line: "1 Main St" + "\n" + "Town, NC 27101".
		assertEquals("Ann Lee", read.getName());
		assertEquals("Heart Practice", read.getPrimaryOfficeGroupName1());
		assertEquals("1 Main St\nTown, NC 27101", read.getAddress());
		assertEquals("555-0101", read.getPhone());
		assertEquals(-80.2, read.getLongitude(), 0.0001);
		assertEquals(3.9, read.getDistance(), 0.0001);
		assertEquals("https://doctors.example/lee", read.getWebsite());
		assertEquals("id=42", read.getOpenScheduleURL());
		assertEquals(Arrays.asList("Main Hospital"), read.getStaffLocations());
		// No image name was ever set, so getImageName gives the default doctor image name, and it
		// still does after the round trip.
		assertEquals("no_image_doctor.png", read.getImageName());
	}

	@Test
	public void facilityKeepsItsDetailFieldsThroughTheArguments() {
		Facility facility = new Facility();
		// The location id has the form "-3~9". getImageID returns the part after the "~", which is
		// why the image id checked at the end is "9".
		facility.setLocationID("-3~9");
		facility.setLocationType("urgentcare");
		facility.setName("Walk-in Care");
		facility.setCity("Town");
		facility.setState("NC");
		facility.setWebsite("https://care.example/");
		facility.setWaitTime("0:15");
		facility.setCareNowNumber("555-0300");
		facility.setLatitude(35.5);

		Facility read = throughBundle(facility, Facility.class);

		assertEquals("Walk-in Care", read.getName());
		// No zip was set, so getCityStateZip gives only "Town, NC", with no trailing space or zip.
		assertEquals("Town, NC", read.getCityStateZip());
		assertEquals("https://care.example/", read.getWebsite());
		assertEquals("0:15", read.getWaitTime());
		assertEquals("555-0300", read.getCareNowNumber());
		assertEquals(35.5, read.getLatitude(), 0.0001);
		assertEquals("9", read.getImageID());
	}

	@Test
	public void searchResultRowsOpenTheMatchingFacility() {
		UrgentCare urgentCare = new UrgentCare();
		urgentCare.setId("-3~9");
		urgentCare.setLocationName("Walk-in Care");
		urgentCare.setAddress("5 Oak St");
		urgentCare.setCity("Town");
		urgentCare.setState("NC");
		urgentCare.setZip("27101");
		// Search rows carry distance and coordinates as strings. toFacility parses them into the
		// facility's doubles, so "1.25" becomes 1.25 and "-80.2" becomes -80.2.
		urgentCare.setDistance("1.25");
		urgentCare.setLatitude("36.1");
		urgentCare.setLongitude("-80.2");
		urgentCare.setWaitTime("0:15");
		urgentCare.setAllowHMP("1");

		// The row is parcelled first and converted afterwards, so the conversion works on the
		// fields that survived the parcel.
		Facility facility = throughBundle(urgentCare, UrgentCare.class).toFacility();

		assertEquals("-3~9", facility.getLocationID());
		assertEquals("Walk-in Care", facility.getName());
		assertEquals("5 Oak St\nTown, NC 27101", facility.getAddress());
		assertEquals(1.25, facility.getDistance(), 0.0001);
		assertEquals(-80.2, facility.getLongitude(), 0.0001);
		assertEquals("0:15", facility.getWaitTime());
		assertEquals("1", facility.getAllowHMP());
		// No closed flag in the search feed: the facility keeps its default.
		assertEquals("0", facility.getWaitTimeIsClosed());
		// The icon follows the row's class: an UrgentCare row gives the urgent-care drawable and a
		// Practice row, below, the practice drawable.
		assertEquals(R.drawable.android_tic_urgentcare, facility.getLocationTypeIcon());

		Practice practice = new Practice();
		practice.setId("-2~77");
		practice.setLocationName("Heart Practice");
		practice.setSpecialty1("Cardiology");
		Facility practiceFacility = practice.toFacility();
		assertEquals(R.drawable.android_tic_practice, practiceFacility.getLocationTypeIcon());
		assertEquals("Cardiology", practiceFacility.getSpecialty1());
		// This Practice row never had a distance set, and its converted facility reports 0.0.
		// toFacility therefore accepts a row with no distance string.
		assertEquals(0.0, practiceFacility.getDistance(), 0.0);
	}
}
