/*
 * Checks how LocationClient picks the point that searches start from. Each test writes a location
 * mode, and for mode 2 also coordinates, into the default shared preferences, then runs
 * determineLocation and counts the listener callbacks. Mode 2 reads the stored coordinates, mode 3
 * gives a fixed point, and with no stored mode the client stays unready and never calls back.
 */
package com.pririza.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The location every list searches from, chosen by the mode SetupLocationActivity stores.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * The counting listener is set before determineLocation. Any callback made during that call is
	 * therefore counted, and the callers assert the count right after this returns without running
	 * any looper.
	 */
	private LocationClient determine(AtomicInteger calls) {
		LocationClient client = new LocationClient(mContext);
		client.setLocationListener(calls::incrementAndGet);
		client.determineLocation();
		return client;
	}

	@Test
	public void zipModeUsesTheStoredMicrodegrees() {
		// Coordinates are stored as integer microdegrees: 35500000 / 1e6 = 35.5 and -80250000 /
		// 1e6 = -80.25, which are the doubles the asserts below expect.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putInt("com.pririza.android.LOCATION", 2)
				.putInt("com.pririza.android.LOCATION_LATITUDE", 35500000)
				.putInt("com.pririza.android.LOCATION_LONGITUDE", -80250000)
				.commit();
		AtomicInteger calls = new AtomicInteger();

		LocationClient client = determine(calls);

		assertEquals(1, calls.get());
		assertTrue(client.locationReady());
		assertEquals(35.5, client.getLatitudeCoordinate(), 1e-9);
		assertEquals(-80.25, client.getLongitudeCordinate(), 1e-9);
		// A stored mode of 2 is not the no-location mode, so usingNoLocation is false even though
		// a point was found.
		assertFalse(LocationClient.usingNoLocation(mContext));
	}

	@Test
	public void noLocationModeUsesTheFixedPoint() {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putInt("com.pririza.android.LOCATION", 3).commit();
		AtomicInteger calls = new AtomicInteger();

		LocationClient client = determine(calls);

		assertEquals(1, calls.get());
		assertEquals(36.09986, client.getLatitudeCoordinate(), 1e-9);
		// Mode 3 still produces a point and one callback, so screens get coordinates to search
		// from; usingNoLocation is what tells them no real location was chosen.
		assertTrue(LocationClient.usingNoLocation(mContext));
	}

	@Test
	public void noModeChosenNeverReports() {
		AtomicInteger calls = new AtomicInteger();

		LocationClient client = determine(calls);

		// With nothing stored, the listener is never called and locationReady stays false, so a
		// screen waiting on the listener gets no location at all.
		assertEquals(0, calls.get());
		assertFalse(client.locationReady());
	}
}
