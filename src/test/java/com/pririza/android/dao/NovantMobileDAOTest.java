/*
 * Exercises the favorites DAO on Robolectric's application context. Each test builds a fresh DAO,
 * saves doctors or facilities through addFavorite, and checks the ids it returns, how loadDoctors
 * and loadFacilities sort and rebuild rows, and how removing and re-saving behave. The static
 * instance is set to null before and after each test, so no DAO carries into the next one.
 */
package com.pririza.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririza.android.R;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.Facility;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The favorites database: doctors and facilities saved, found, listed and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class NovantMobileDAOTest {

	private NovantMobileDAO mDao;

	@Before
	public void setUp() {
		NovantMobileDAO.setInstance(null);
		mDao = new NovantMobileDAO(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		mDao.close();
		NovantMobileDAO.setInstance(null);
	}

	/**
	 * Sets every field that the round-trip assertions read back.
	 */
	private static Doctor doctor(String id, String first, String last) {
		Doctor doctor = new Doctor();
		doctor.setDoctorId(id);
		doctor.setFirstName(first);
		doctor.setLastName(last);
		doctor.setTitle("MD");
		doctor.setPrimaryOfficeAddressLine1("1 Main St");
		doctor.setCity("Town");
		doctor.setState("NC");
		doctor.setZip("27101");
		doctor.setPhone("555-0101");
		doctor.setLatitude(36.1);
		doctor.setLongitude(-80.2);
		doctor.setDistance(2.5);
		doctor.setIsNMG("1");
		return doctor;
	}

	private static Facility facility(String id, String name) {
		Facility facility = new Facility();
		facility.setLocationID(id);
		facility.setLocationType("hospital");
		facility.setName(name);
		facility.setPhone("555-0200");
		facility.setLatitude(35.2);
		facility.setLongitude(-80.8);
		facility.setWebsite("https://hospital.example/");
		facility.setHours("Open 24 hours");
		return facility;
	}

	@Test
	public void favoriteDoctorIsSavedListedAndRemoved() {
		Doctor ann = doctor("42", "Ann", "Lee");
		int id = mDao.addFavorite(ann);
		mDao.addFavorite(doctor("43", "Bob", "Adams"));

		assertTrue(id > 0);
		// A new object with the same details finds the saved row, so the lookup goes by content
		// rather than by object identity.
		assertEquals(id, mDao.favoriteExists(doctor("42", "Ann", "Lee")));
		ArrayList<Doctor> doctors = mDao.loadDoctors();
		assertEquals(2, doctors.size());
		// Sorted by last name.
		assertEquals("Adams", doctors.get(0).getLastName());
		Doctor saved = doctors.get(1);
		assertEquals(id, saved.getId());
		// The loaded doctor joins first name, last name and title into one name, and joins address
		// line, city, state and zip into two lines.
		assertEquals("Ann Lee, MD", saved.getName());
		assertEquals("555-0101", saved.getPhone());
		assertEquals("1 Main St\nTown, NC 27101", saved.getAddress());
		assertEquals(36.1, saved.getLatitude(), 0.0001);
		assertEquals(2.5, saved.getDistance(), 0.0001);
		assertEquals("1", saved.getIsNMG());

		// Removal reports one row gone; after it, the lookup answers 0 and only the other doctor
		// remains.
		assertEquals(1, mDao.removeFavorite(ann));
		assertEquals(0, mDao.favoriteExists(ann));
		assertEquals(1, mDao.loadDoctors().size());
	}

	@Test
	public void savingAFacilityAgainUpdatesItsRow() {
		int id = mDao.addFavorite(facility("-1~25", "Main Hospital"));
		mDao.addFavorite(facility("-1~26", "City Hospital"));
		Facility renamed = facility("-1~25", "Main Medical Center");

		// Saving a location id that is already stored returns 1 rather than a new id and writes
		// the existing row's id into the object, so the list still holds two rows.
		assertEquals(1, mDao.addFavorite(renamed));
		assertEquals(id, renamed.getId());

		ArrayList<Facility> facilities = mDao.loadFacilities();
		assertEquals(2, facilities.size());
		// Facilities come back sorted by name, so City comes before Main.
		assertEquals("City Hospital", facilities.get(0).getName());
		Facility saved = facilities.get(1);
		assertEquals("Main Medical Center", saved.getName());
		assertEquals("https://hospital.example/", saved.getWebsite());
		assertEquals("Open 24 hours", saved.getHours());
		assertEquals(-80.8, saved.getLongitude(), 0.0001);
		// The stored type "hospital" yields the hospital icon.
		assertEquals(R.drawable.android_tic_hospital, saved.getLocationTypeIcon());
	}
}
