/*
 * Covers the Signal singleton's life cycle and settings. initialize needs a non-null app GUID and
 * leaves the SDK STOPPED. start and stop send intents to SignalService and report each status to
 * the client. Opt-out and opt-in switch between OPTED_OUT and STARTED, identity values appear in
 * queued events, and clear wipes stored state while keeping the initialization. setUp only resets,
 * so each test initializes Signal itself.
 */
package com.aldavio.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.aldavio.sdk.SignalTestSupport;
import com.aldavio.sdk.SignalTestSupport.RecordingClient;
import com.aldavio.sdk.core.objects.SignalEvent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Initializing and configuring the SDK, privacy opt-out, identity settings and the event queue.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalTest {

	private RecordingClient mClient;

	@Before
	public void setUp() throws Exception {
		SignalTestSupport.reset();
		mClient = new RecordingClient();
	}

	@Test
	public void initializeThenStartAndStopDriveStatusAndService() {
		assertEquals(SignalSdkStatus.NOT_INITIALIZED, Signal.get().getStatus());
		// A null app GUID makes initialize return false. The call right after, with a GUID, still
		// succeeds.
		assertFalse(Signal.get().initialize(SignalTestSupport.app(), mClient, null));

		assertTrue(Signal.get().initialize(SignalTestSupport.app(), mClient, "app-guid"));
		assertSame(mClient, Signal.get().getClient());
		assertSame(SignalTestSupport.app(), Signal.get().getContext());
		assertEquals(SignalSdkStatus.STOPPED, Signal.get().getStatus());
		assertFalse(Signal.get().isOn());

		Signal.get().start();
		assertTrue(Signal.get().isOn());
		// start() launches SignalService with IPC_ACTION_START, and stop() later sends
		// ACTION_SHUTDOWN to it.
		Intent started = shadowOf(SignalTestSupport.app()).getNextStartedService();
		assertEquals(SignalService.class.getName(), started.getComponent().getClassName());
		assertEquals(SignalIntent.IPC_ACTION_START, started.getStringExtra(SignalIntent.EXTRA_IPC_ACTION));

		Signal.get().stop();
		assertFalse(Signal.get().isOn());
		assertEquals(SignalIntent.ACTION_SHUTDOWN, shadowOf(SignalTestSupport.app()).getNextStartedService().getAction());
		// The client sees STOPPED from initialize, then STARTED and STOPPED, in that order. The
		// failed initialize reported nothing.
		assertEquals(Arrays.asList(SignalSdkStatus.STOPPED, SignalSdkStatus.STARTED, SignalSdkStatus.STOPPED), mClient.statuses);
	}

	@Test
	public void optOutBlocksListeningUntilOptIn() {
		Signal.get().initialize(SignalTestSupport.app(), mClient, "app-guid");
		Signal.get().start();
		assertTrue(Signal.get().getNoticeAndChoice());

		Signal.get().userOptOut();
		assertTrue(Signal.get().isUserOptedOut());
		assertEquals(SignalSdkStatus.OPTED_OUT, Signal.get().getStatus());

		// The SDK was started before opting out, and opting back in returns it to STARTED.
		Signal.get().userOptIn();
		assertFalse(Signal.get().isUserOptedOut());
		assertEquals(SignalSdkStatus.STARTED, Signal.get().getStatus());

		// Only the immediate effect of the one-hour opt-out is checked, not its expiry.
		Signal.get().userOptOutOneHour();
		assertTrue(Signal.get().isUserOptedOut());
	}

	@Test
	public void identitySettingsReachTheEvents() throws Exception {
		Signal.get().initialize(SignalTestSupport.app(), mClient, "app-guid");
		assertTrue(Signal.get().isAdvertisingIdentifierEnabled());
		Signal.get().disableAdvertisingIdentifier();
		assertFalse(Signal.get().isAdvertisingIdentifierEnabled());
		Signal.get().enableAdvertisingIdentifier();
		assertTrue(Signal.get().isAdvertisingIdentifierEnabled());

		Signal.get().setCustomerIdentifier("customer-7");
		assertEquals("customer-7", Signal.get().getCustomerIdentifier());
		// Sets ANDROID_ID in the shadowed settings so getDeviceId returns a known value.
		Settings.Secure.putString(SignalTestSupport.app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		assertEquals("device-1", Signal.get().getDeviceId(SignalTestSupport.app()));

		// Queues an activation for beacon code 42. Its event must carry the customer, app and
		// device identifiers taken from the analytics info.
		Signal.get().pushEvent(SignalEvent.createActivation(Signal.get().getSonicAnalyticsInfo(), 42, 1, 2));
		List<JSONObject> events = SignalTestSupport.events("ACTIVATION");
		assertEquals(1, events.size());
		// The key is read as customerIdentifer, exactly as the event stores it.
		assertEquals("customer-7", events.get(0).getString("customerIdentifer"));
		assertEquals("app-guid", events.get(0).getString("appGuid"));
		assertEquals("device-1", events.get(0).getString("deviceGuid"));
		// JSONObject.getString returns a number as text, so the code is compared as "42".
		assertEquals("42", events.get(0).getString("beaconCode"));
	}

	@Test
	public void clearDropsStoredDataButKeepsTheSdkInitialized() throws Exception {
		Signal.get().initialize(SignalTestSupport.app(), mClient, "app-guid");
		Signal.get().start();
		Signal.get().setCustomerIdentifier("customer-7");
		Signal.get().userOptOut();
		// Queues one event so that clear can be shown to drop it.
		Signal.get().pushEvent(SignalEvent.createBluetoothDisabled(Signal.get().getSonicAnalyticsInfo()));

		Signal.get().clear();

		assertNull(Signal.get().getCustomerIdentifier());
		assertFalse(Signal.get().isUserOptedOut());
		assertTrue(SignalTestSupport.events().isEmpty());
		assertEquals(SignalSdkStatus.STOPPED, Signal.get().getStatus());
		// The app GUID from initialize survives clear, along with the STOPPED status.
		assertEquals("app-guid", Signal.get().getSonicAnalyticsInfo().getAppGuid());
	}
}
