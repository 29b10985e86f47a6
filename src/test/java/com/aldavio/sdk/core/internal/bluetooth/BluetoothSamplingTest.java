/*
 * Tests Bluetooth LE beacon handling against a reset Signal singleton that reports to a
 * RecordingClient. Advertisement records are built by hand and fed to StrongestSignalStrategy, to
 * both samplers' private scan callbacks, or straight into SignalService. The tests check the
 * decoded codes, the strongest code per scan period, de-duplicated SIGNAL_HEARD events and client
 * reports, and that the sampler only listens when the BLE feature is present.
 */
package com.aldavio.sdk.core.internal.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.aldavio.sdk.SignalTestSupport;
import com.aldavio.sdk.SignalTestSupport.RecordingClient;
import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.SignalService;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Bluetooth LE beacon scanning: advertisements decoded into codes, the strongest code of a scan
 * period, and codes reported through the core service.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSamplingTest {

	private static final byte[] UUID1 = { (byte) 0x1F, (byte) 0x4F, (byte) 0xB8, (byte) 0x08, (byte) 0xE8, (byte) 0x7A, (byte) 0x4E, (byte) 0x0F,
			(byte) 0x8D, (byte) 0x01, (byte) 0xBD, (byte) 0x9F, (byte) 0xC7, (byte) 0x17, (byte) 0xD1, (byte) 0x12 };
	private static final byte[] UUID2 = { (byte) 0x80, (byte) 0x52, (byte) 0x37, (byte) 0xAE, (byte) 0xEA, (byte) 0xE5, (byte) 0x43, (byte) 0x76,
			(byte) 0x81, (byte) 0x60, (byte) 0x65, (byte) 0xAA, (byte) 0xB3, (byte) 0x30, (byte) 0x84, (byte) 0xC5 };

	/**
	 * Records what the service reports, so tests can count the codes delivered to the client.
	 */
	private RecordingClient mClient;
	private BluetoothDevice mDevice;

	@Before
	public void setUp() throws Exception {
		// Clears shared state first, so events, codes and the singleton from one test do not leak
		// into the next.
		SignalTestSupport.reset();
		mClient = new RecordingClient();
		Signal.get().initialize(SignalTestSupport.app(), mClient, "app-guid");
		// A fixed address gives every test the same device, and shadowOf can rename it per test.
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
	}

	/**
	 * Builds a 24-byte record for a 16-byte uuid: two fixed leading bytes, the uuid, the code as
	 * four big-endian bytes, then two zero bytes. For example, code 300 (0x12C) becomes 00 00 01
	 * 2C.
	 */
	private static byte[] record(byte[] uuid, long code) {
		byte[] record = new byte[2 + uuid.length + 4 + 2];
		record[0] = 0x02;
		record[1] = 0x01;
		System.arraycopy(uuid, 0, record, 2, uuid.length);
		int at = 2 + uuid.length;
		record[at] = (byte) (code >> 24);
		record[at + 1] = (byte) (code >> 16);
		record[at + 2] = (byte) (code >> 8);
		// The cast keeps only the low byte, so the four shifts take bytes 3 to 0 of the code.
		record[at + 3] = (byte) code;
		return record;
	}

	@Test
	public void advertisementsBecomeCodesAndTheStrongestWinsThePeriod() throws Exception {
		StrongestSignalStrategy strategy = new StrongestSignalStrategy(SignalInternal.getInternal());

		SignalBluetoothCodeHeard plain = strategy.heardCode(mDevice, -70, record(UUID1, 300));
		assertEquals(300, plain.getBeaconCode());
		assertFalse(plain.isStorewide());

		// Expected to decode to 0x80000005 and to be marked storewide, unlike the plain UUID1
		// record.
		SignalBluetoothCodeHeard ciphered = strategy.heardCode(mDevice, -50, record(UUID2, 0xFFF00005L));
		assertEquals(0x80000005L, ciphered.getBeaconCode());
		assertTrue(ciphered.isStorewide());

		// A three-byte record holds no beacon, so no code is returned and it does not count toward
		// the period's strongest.
		assertNull(strategy.heardCode(mDevice, -40, new byte[] { 0x02, 0x01, 0x06 }));

		// At -50, the UUID2 code beats the -70 code, and the null -40 result is ignored. The first
		// scanDone also clears the period, so the second returns null.
		assertEquals(0x80000005L, strategy.scanDone().getBeaconCode());
		assertNull(strategy.scanDone());

		// Each code gives one signal-heard event, however often it is heard within 30 seconds.
		strategy.heardCode(mDevice, -60, record(UUID1, 300));
		// Only two events exist, so hearing code 300 again at -60 added nothing. The kept event
		// holds the first rssi, -70.
		List<JSONObject> heard = SignalTestSupport.events("SIGNAL_HEARD");
		assertEquals(2, heard.size());
		assertEquals("-70", heard.get(0).getString("rssiValue"));
		assertEquals("BLUETOOTH", heard.get(0).getString("type"));
	}

	@Test
	public void legacyBeaconNamesCarryHexCodes() {
		StrongestSignalStrategy strategy = new StrongestSignalStrategy(SignalInternal.getInternal());
		shadowOf(mDevice).setName("Sonic 1A");
		// The record does not decode, so the code comes from the hex after the name's space: 1A is
		// 26.
		assertEquals(26, strategy.heardCode(mDevice, -60, new byte[4]).getBeaconCode());

		shadowOf(mDevice).setName("Sonic zz");
		// "zz" is not hex, so no code is produced.
		assertNull(strategy.heardCode(mDevice, -60, new byte[4]));
	}

	@Test
	public void legacyStorewideBeaconNamesAreKept() {
		StrongestSignalStrategy strategy = new StrongestSignalStrategy(SignalInternal.getInternal());
		shadowOf(mDevice).setName("Sonic 80000005");
		// The full hex value 0x80000005 is kept unchanged.
		assertEquals(0x80000005L, strategy.heardCode(mDevice, -60, new byte[4]).getBeaconCode());
	}

	@Test
	public void serviceReportsEachCodeOncePerTimeoutAndBroadcastsIt() {
		SignalService service = Robolectric.buildService(SignalService.class).create().get();
		SignalBluetoothCodeHeard code = new SignalBluetoothCodeHeard(300, -60);

		service.heardCode(code);
		service.heardCode(new SignalBluetoothCodeHeard(300, -55));

		// Both calls carry code 300, so the second, even at -55, is dropped within the timeout.
		assertEquals(1, mClient.codesHeard.size());
		List<Intent> broadcasts = shadowOf(SignalTestSupport.app()).getBroadcastIntents();
		// Checks only the most recent broadcast, so earlier unrelated broadcasts do not matter.
		assertEquals(SignalIntent.ACTION_SIGNAL_HEARD, broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void aCodeCarriesOnlyTheAdvertisementsOfItsOwnScanPeriod() throws Exception {
		// Set before the service and sampler are built.
		shadowOf(SignalTestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		SignalService service = Robolectric.buildService(SignalService.class).create().get();
		BluetoothSamplerLInternal sampler = new BluetoothSamplerLInternal(service, SignalInternal.getInternal());
		// Reads the private callback by field name, so renaming that field breaks this test.
		Field field = BluetoothSamplerLInternal.class.getDeclaredField("mScanLeCallback");
		field.setAccessible(true);
		ScanCallback scan = (ScanCallback) field.get(sampler);

		// A period in which only another device advertises emits no code; the next one hears a beacon.
		scan.onScanResult(0, new ScanResult(mDevice, ScanRecord.parseFromBytes(new byte[] { 0x02, 0x01, 0x06 }), -40, 0));
		// stopListening closes the period, so the -40 advertisement cannot join the next period's
		// code.
		sampler.stopListening();
		scan.onScanResult(0, new ScanResult(mDevice, ScanRecord.parseFromBytes(record(UUID1, 300)), -60, 0));
		sampler.stopListening();
		sampler.destroy();

		// The sampler for devices before Android 5 keeps its periods apart the same way.
		BluetoothSamplerInternal legacy = new BluetoothSamplerInternal(service, SignalInternal.getInternal());
		field = BluetoothSamplerInternal.class.getDeclaredField("mScanCallback");
		field.setAccessible(true);
		BluetoothAdapter.LeScanCallback legacyScan = (BluetoothAdapter.LeScanCallback) field.get(legacy);
		legacyScan.onLeScan(mDevice, -40, new byte[] { 0x02, 0x01, 0x06 });
		legacy.stopListening();
		legacyScan.onLeScan(mDevice, -60, record(UUID2, 301));
		legacy.stopListening();
		legacy.destroy();

		// One code from each sampler, each carrying only its own beacon advertisement.
		assertEquals(2, mClient.codesHeard.size());
		for (Object code : mClient.codesHeard) {
			assertEquals(1, ((SignalBluetoothCodeHeard) code).getCodesHeard().size());
		}
	}

	@Test
	public void samplerListensOnlyWhenTheDeviceHasBluetoothLe() {
		SignalService service = Robolectric.buildService(SignalService.class).create().get();

		// No BLE feature is set yet, so startListening leaves it idle.
		BluetoothSampler without = new BluetoothSampler(service, SignalInternal.getInternal());
		without.startListening();
		assertFalse(without.isListening());
		without.destroy();

		// The feature must be set before the second sampler is built.
		shadowOf(SignalTestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothSampler with = new BluetoothSampler(service, SignalInternal.getInternal());
		with.startListening();
		assertTrue(with.isListening());
		with.destroy();
		// destroy also stops listening.
		assertFalse(with.isListening());
	}
}
