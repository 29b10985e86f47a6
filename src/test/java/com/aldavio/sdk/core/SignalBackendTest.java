package com.aldavio.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import com.aldavio.sdk.SignalTestSupport;
import com.aldavio.sdk.SignalTestSupport.RecordingClient;
import com.aldavio.sdk.core.internal.Constants;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.core.objects.SignalEvent;
import com.aldavio.sdk.core.objects.SignalLocation;

import epic.mychart.android.library.appointments.PortalStandIn;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.StandInServer;

/**
 * The SDK's backend (jobs: registration, configuration, geofences, event queue, callback
 * contract), here the stand-in stubs/servers/signal_server.py that the server-URL setting points
 * at; -Daldavio.backend=URL points it at one already running instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalBackendTest {

	/** The application of signal_data.json. */
	private static final String APP = "pririza-proximity-demo";

	private StandInServer mServer;
	private String mBase;
	private RecordingClient mClient;

	@Before
	public void setUp() throws Exception {
		SignalTestSupport.reset();
		mClient = new RecordingClient();
		mBase = System.getProperty("aldavio.backend");
		if (mBase == null) {
			mServer = new StandInServer("signal_server.py");
			// The trailing slash matters because paths such as "devices/" and "cards/welcome.html"
			// are appended to mBase.
			mBase = mServer.baseUrl + "/";
		}
		// A new Android id for each run, taken from System.nanoTime(), makes each test register a
		// device the backend has not seen.
		Settings.Secure.putString(SignalTestSupport.app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
		// Written before initialize so that the SDK's network jobs use this URL.
		SignalTestSupport.app().getSharedPreferences(SignalTestSupport.app().getPackageName() + "." + Constants.PREF_FILE_NAME_CORE,
				Context.MODE_PRIVATE).edit().putString(Constants.PREF_SERVER_URL, mBase).commit();
	}

	@After
	public void tearDown() throws Exception {
		// Only a server this test started is stopped; an external backend is left running.
		if (mServer != null) mServer.stop();
	}

	/** Initializes the SDK and waits until the configuration's geofences are told. */
	private void initialize() throws Exception {
		Signal.get().initialize(SignalTestSupport.app(), mClient, APP);
		PortalStandIn.waitFor(() -> mClient.geofences != null);
	}

	/** What the backend kept of this device. */
	private JSONObject device() {
		// Looks the device up by the registration id the SDK stored in its preferences. It then
		// reads the whole response body as one string, since \\A matches only at the start of
		// input, and parses it.
		String uuid = SignalTestSupport.app().getSharedPreferences(SignalTestSupport.app().getPackageName() + "."
				+ Constants.PREF_FILE_NAME_CORE, Context.MODE_PRIVATE).getString(Constants.PREF_REGISTRATION_ID, null);
		try (InputStream in = new URL(mBase + "devices/" + uuid).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			// Checked exceptions are wrapped so that device() can be called inside waitFor
			// conditions.
			throw new IllegalStateException(e);
		}
	}

	private static long unsent() {
		try {
			// Counts event rows whose sentAt is still null, that is, rows not yet marked as sent.
			return SignalTestSupport.eventRows().stream().filter(e -> e.getSentAt() == null).count();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void registrationGivesTheDeviceItsIdentifier() throws Exception {
		Signal.get().initialize(SignalTestSupport.app(), mClient, "unknown-app");
		// An unknown application fails registration; the two recorded calls are "beacon tags" and
		// then "registration false".
		PortalStandIn.waitFor(() -> mClient.backendCalls.size() == 2);
		assertEquals("registration false", mClient.backendCalls.get(1));

		initialize();

		// The second initialize appends "beacon tags" and "registration true" at indexes 2 and 3.
		assertEquals("registration true", mClient.backendCalls.get(3));
		assertEquals(Settings.Secure.getString(SignalTestSupport.app().getContentResolver(), Settings.Secure.ANDROID_ID),
				device().getString("deviceId"));
		assertEquals("ANDROID", device().getJSONObject("registration").getString("deviceTypeAlias"));
	}

	@Test
	public void configurationBringsTheRulesOfTheClientsBeaconTags() throws Exception {
		mClient.beaconTags = Arrays.asList("lobby");

		initialize();

		List<SignalActivationRule> rules = SignalActivationRule.getAllActivationRules();
		assertEquals(1, rules.size());
		// The card URL from the backend is expected to be built on the same base the test uses.
		assertEquals(mBase + "cards/welcome.html", rules.get(0).getField(SignalActivationRule.FIELD_URL));
		assertEquals(1, mClient.offlineRules.size());
		assertEquals(1, mClient.geofences.size());
		Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(300, -60));
		assertEquals(11, mClient.activations.get(0).getContentId());
	}

	@Test
	public void geofencesReachTheReceiverThroughPlayServices() throws Exception {
		shadowOf(SignalTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

		// Waits for Play services to finish the registration, so no work of it outlives the test.
		initialize();

		assertEquals(3, SignalLocation.getAllLocations().size());
		assertEquals(501, SignalLocation.getAllLocations().get(0).getId());
		// FLAG_NO_CREATE returns the existing PendingIntent or null, so a non-null result shows
		// the SDK registered the geofence broadcast for the receiver.
		PendingIntent transitions = PendingIntent.getBroadcast(SignalTestSupport.app(), 0,
				new Intent(SignalIntent.ACTION_GEO_UPDATE).setClass(SignalTestSupport.app(), SignalBroadcastReceiver.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
		assertNotNull(transitions);
		Location inside = new Location("gps");
		inside.setLatitude(36.09986);
		inside.setLongitude(-80.24422);
		// Sends a location that the test expects to lie inside geofence 501, as a transition
		// broadcast would, then waits for geoFenceEntered.
		transitions.send(SignalTestSupport.app(), 0, new Intent().putExtra("location", inside));
		PortalStandIn.waitFor(() -> !mClient.entered.isEmpty());

		assertEquals(501, mClient.entered.get(0).getId());
		// The SDK then reports the location to the backend, and the test waits until the backend
		// has stored it.
		PortalStandIn.waitFor(() -> !device().isNull("location"));
		assertEquals(36.09986, device().getJSONObject("location").getDouble("latitude"), 1e-9);
	}

	@Test
	public void queuedEventsAreSentAndMarkedSent() throws Exception {
		initialize();

		// Two events are queued, Bluetooth disabled first and then the engagement, which is why
		// the engagement is row 1 and backend event 1.
		Signal.get().pushEvent(SignalEvent.createBluetoothDisabled(Signal.get().getSonicAnalyticsInfo()));
		Signal.get().engagedContent(new SignalActivation(SignalActivationRule.getAllActivationRules().get(0)));
		PortalStandIn.waitFor(() -> device().optJSONArray("engagements").length() == 1);
		// Waits separately for the local rows to be marked sent, because the backend recording the
		// engagement does not show that.
		PortalStandIn.waitFor(() -> unsent() == 0);

		assertEquals(0, unsent());
		assertEquals(2, SignalTestSupport.eventRows().size());
		assertEquals(SignalTestSupport.eventRows().get(1).getGuid(), device().getJSONArray("events").getJSONObject(1).getString("guid"));
		assertEquals("ACTIVATION_ENGAGED", device().getJSONArray("events").getJSONObject(1).getString("action"));
		assertEquals(11, device().getJSONArray("engagements").getJSONObject(0).getLong("contentId"));
	}

	@Test
	public void callbacksComeInOrderOnTheMainThreadAndRegistrationOnce() throws Exception {
		initialize();
		// On the first run the calls are beacon tags, registration, configuration and then
		// geofences, all on the main thread.
		assertEquals(Arrays.asList("beacon tags", "registration true", "configuration true", "geofences 3"), mClient.backendCalls);

		mClient.backendCalls.clear();
		mClient.geofences = null;
		initialize();

		// The second initialize is expected to bring no registration callback, while the other
		// steps repeat in the same order.
		assertEquals(Arrays.asList("beacon tags", "configuration true", "geofences 3"), mClient.backendCalls);
	}
}
