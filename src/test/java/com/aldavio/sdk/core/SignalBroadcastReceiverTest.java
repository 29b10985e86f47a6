/*
 * Drives SignalBroadcastReceiver directly with hand-built intents and checks what it passes on.
 * Location updates should produce geofence enter and exit callbacks, GEO_ENTER and GEO_EXIT
 * events, and, on entry, a service start in MODE_GEO. An opted-out user should produce none of
 * these. IPC intents should be re-addressed to SignalService. Each test begins from a reset SDK
 * initialized with a fresh RecordingClient, so counts on the client and in the event store start
 * at zero.
 */
package com.aldavio.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import com.aldavio.sdk.SignalTestSupport;
import com.aldavio.sdk.SignalTestSupport.RecordingClient;
import com.aldavio.sdk.core.objects.SignalLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Geofence and location triggers, and IPC intents forwarded to the core service.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalBroadcastReceiverTest {

	private RecordingClient mClient;

	@Before
	public void setUp() throws Exception {
		SignalTestSupport.reset();
		mClient = new RecordingClient();
		Signal.get().initialize(SignalTestSupport.app(), mClient, "app-guid");
	}

	/**
	 * Wraps a Location in an ACTION_GEO_UPDATE intent under the "location" extra, which is the
	 * shape the receiver is given in every test here.
	 */
	private static Intent locationUpdate(double latitude, double longitude) {
		Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		Intent intent = new Intent(SignalIntent.ACTION_GEO_UPDATE);
		intent.putExtra("location", location);
		return intent;
	}

	@Test
	public void locationUpdatesEnterAndExitGeofences() throws Exception {
		// The first argument is the program id that the entry callback reports (9). The updates
		// below are about 55 m, then 67 m, north of this centre, and finally about 111 km north.
		SignalTestSupport.insertLocation(new SignalLocation(9, 36.0, -80.0, 200));
		Signal.get().start();
		// Drops the service start made by start(), so the next started service read is the one
		// triggered by entering the geofence.
		shadowOf(SignalTestSupport.app()).clearStartedServices();
		SignalBroadcastReceiver receiver = new SignalBroadcastReceiver();

		receiver.onReceive(SignalTestSupport.app(), locationUpdate(36.0005, -80.0));
		assertEquals(1, mClient.entered.size());
		assertEquals(9, mClient.entered.get(0).getProgramId());
		assertEquals(1, SignalTestSupport.events("GEO_ENTER").size());
		assertEquals("36.0005", SignalTestSupport.events("GEO_ENTER").get(0).getString("latitude"));
		// Entered in the background: a timed listen for beacons.
		Intent listen = shadowOf(SignalTestSupport.app()).getNextStartedService();
		assertEquals(SignalIntent.MODE_GEO, listen.getStringExtra(SignalIntent.EXTRA_MODE));

		// A second update still inside the same fence must not fire entry again, because entry is
		// reported only on the transition.
		receiver.onReceive(SignalTestSupport.app(), locationUpdate(36.0006, -80.0));
		assertEquals(1, mClient.entered.size());

		// At 37.0 the device is a whole degree of latitude, about 111 km, from the centre, so this
		// counts as leaving and fires exit once.
		receiver.onReceive(SignalTestSupport.app(), locationUpdate(37.0, -80.0));
		assertEquals(1, mClient.exited.size());
		assertEquals(1, SignalTestSupport.events("GEO_EXIT").size());
	}

	@Test
	public void optedOutUsersLeaveNoLocationTrail() throws Exception {
		SignalTestSupport.insertLocation(new SignalLocation(9, 36.0, -80.0, 200));
		// Opts out before any update arrives. The receiver must then fire no callback, log no
		// event and store no latitude in the analytics info.
		Signal.get().userOptOut();

		new SignalBroadcastReceiver().onReceive(SignalTestSupport.app(), locationUpdate(36.0, -80.0));

		assertTrue(mClient.entered.isEmpty());
		assertTrue(SignalTestSupport.events("GEO_ENTER").isEmpty());
		assertNull(Signal.get().getSonicAnalyticsInfo().getLatitude());
	}

	@Test
	public void ipcIntentsGoToTheCoreService() {
		// Builds the IPC intent through SignalIntent itself, so the assertions check that the
		// receiver forwards the component, ACTION_IPC, the IPC action, the mode and the package
		// name.
		Intent ipc = SignalIntent.createIPCIntent(SignalTestSupport.app(), SignalIntent.IPC_ACTION_START, SignalIntent.MODE_FOREGROUND);

		new SignalBroadcastReceiver().onReceive(SignalTestSupport.app(), ipc);

		Intent started = shadowOf(SignalTestSupport.app()).getNextStartedService();
		assertEquals(SignalService.class.getName(), started.getComponent().getClassName());
		assertEquals(SignalIntent.ACTION_IPC, started.getAction());
		assertEquals(SignalIntent.IPC_ACTION_START, started.getStringExtra(SignalIntent.EXTRA_IPC_ACTION));
		assertEquals(SignalIntent.MODE_FOREGROUND, started.getStringExtra(SignalIntent.EXTRA_MODE));
		assertEquals(SignalTestSupport.app().getPackageName(), started.getStringExtra(SignalIntent.EXTRA_PACKAGE));
	}
}
