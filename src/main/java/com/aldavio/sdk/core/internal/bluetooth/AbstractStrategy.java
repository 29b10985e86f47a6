/*
 * Turns one Bluetooth LE advertisement into a beacon code by trying three formats in turn: a plain
 * 4-byte code after the uuid1 bytes, an encrypted 4-byte code after the uuid2 bytes that
 * BeaconSamplerNative decrypts, and lastly a hex number in a device name that starts with
 * DEVICE_PREFIX. Each accepted code is wrapped in a SignalBluetoothCodeHeard, pushed to the
 * SignalInternal given at construction, and returned. A null result means the advertisement
 * matched none of the formats. Picking one code per scan period through scanDone is not done here.
 */
package com.aldavio.sdk.core.internal.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.sonicnotify.sdk.core.internal.audio.BeaconSamplerNative;

public abstract class AbstractStrategy implements CodeStrategy {

	protected static final String TAG = "SONIC-BLUETOOTH";
	private static final String DEVICE_PREFIX = "Sonic";
	private SignalInternal mSonicInternal= null;
	byte[] uuid1 = {(byte)0x1F,(byte)0x4F,(byte)0xB8,(byte)0x08,(byte)0xE8,(byte)0x7A,(byte)0x4E,(byte)0x0F,(byte)0x8D,(byte)0x01,(byte)0xBD,(byte)0x9F,(byte)0xC7,(byte)0x17,(byte)0xD1,(byte)0x12};//1F4FB808-E87A-4E0F-8D01-BD9FC717D112
	byte[] uuid2 = {(byte)0x80,(byte)0x52,(byte)0x37,(byte)0xAE,(byte)0xEA,(byte)0xE5,(byte)0x43,(byte)0x76,(byte)0x81,(byte)0x60,(byte)0x65,(byte)0xAA,(byte)0xB3,(byte)0x30,(byte)0x84,(byte)0xC5};//805237AE-EAE5-4376-8160-65AAB33084C5

	
	public  AbstractStrategy(SignalInternal sonic) {
		mSonicInternal = sonic;
	}

	/**
	 * Finds the first place where uuidCheck's bytes occur in scanRecord and reads the next four
	 * bytes big-endian as an unsigned 32-bit value; for example, 12 34 56 78 after the match gives
	 * 0x12345678. It returns 0 when there is no match or fewer than four bytes follow, so an
	 * all-zero code reads the same as no match.
	 */
	private long scanToCode(byte[] uuidCheck, byte[] scanRecord){
		long matchingUUIDIndex = 0;

		// super simple byte scan of the ad packet to find the sonic service
		for (int i = 0;(i + uuidCheck.length)  < scanRecord.length; i++)
		{
			int ii = 0;
			for (ii = 0; ii < uuidCheck.length; ii++)
			{
				if (scanRecord[i + ii] != uuidCheck[ii])
					break;
			}

			if (ii >= uuidCheck.length)
			{
				// This is the index just past the match and is always at least uuidCheck.length,
				// so the > 0 test below only tells a match from no match.
				matchingUUIDIndex = i + ii;
				break;
			}
		}


		if (matchingUUIDIndex > 0 && matchingUUIDIndex + 4 <= scanRecord.length)
		{
			// construct the long from the data bytes
			long code = (long)(scanRecord[(int) matchingUUIDIndex] & 0xff) << 8;
			code |= scanRecord[(int) matchingUUIDIndex + 1] & 0xff;
			code = code << 16;
			code |= (long)(scanRecord[(int) matchingUUIDIndex + 2] & 0xff) << 8;
			code |= (long)(scanRecord[(int) matchingUUIDIndex + 3] & 0xff) ;
			Log.d(TAG, String.format("Match uuid starting %02x %02x", uuidCheck[0],uuidCheck[1]));
			
			return code;
		}
		return 0;
	}

	@Override
	public SignalBluetoothCodeHeard heardCode(final BluetoothDevice device, int rssi, byte[] scanRecord) {
		long code = scanToCode(uuid1,scanRecord);
		
		if (code > 0)
		{
			SignalBluetoothCodeHeard codeHeard = new SignalBluetoothCodeHeard(code, rssi);
			Log.v(TAG, "got a beacon code " + codeHeard.getBeaconCode() + (codeHeard.isStorewide() ? " type storewide" : " type shelf"));


			mSonicInternal.pushSignalHeardEvent(codeHeard);
			if (codeHeard.isStorewide())
			{

			}

			return codeHeard;

		}

		code = scanToCode(uuid2,scanRecord);

		if (code > 0)
		{
			long beaconCode = BeaconSamplerNative.decrypt(code);
			// Keeps bit 31 and the low 20 bits of the decrypted value; bit 31 then decides
			// storewide, and both flag sets carry SECURITY_1.
			beaconCode = beaconCode & 0x800fffffL;//force all reserved bits to zero
			
			boolean storewide = (beaconCode & 0x80000000L) != 0;
			
			SignalBluetoothCodeHeard codeHeard = new SignalBluetoothCodeHeard(beaconCode, rssi,
					storewide ? SignalCodeHeard.STOREWIDE | SignalCodeHeard.SECURITY_1 : SignalCodeHeard.SECURITY_1);
			mSonicInternal.pushSignalHeardEvent(codeHeard);
			Log.v(TAG, "got a beacon code " + codeHeard.getBeaconCode() + (codeHeard.isStorewide() ? " type storewide" : " type shelf"));

			return codeHeard;
		}

		// Old-style beacons.
		String deviceName = device.getName();

		if (deviceName == null || !deviceName.startsWith(DEVICE_PREFIX)) {
			return null;
		}
		// The rest of the name is parsed as hex; an empty rest, a non-hex string or a value too
		// large for a signed long all leave hex at 0, and the device is discarded.
		deviceName = deviceName.substring(DEVICE_PREFIX.length()).trim();

		long hex = 0;
		try {
			if (deviceName.length() > 0) {
				hex = Long.parseLong(deviceName, 16);
			}
		} catch (NumberFormatException ignored) {

		}
		if (hex == 0) {
			Log.v(TAG, "Discarding: " + device.getName());
			return null;
		}

		Log.v(TAG, "detected legacy beacon " + hex);
		SignalBluetoothCodeHeard codeHeard = new SignalBluetoothCodeHeard(hex, rssi);
		mSonicInternal.pushSignalHeardEvent(codeHeard);
		
		// Bit 31 marks a legacy storewide code; the same object is returned either way and only
		// the log line differs.
		if ((hex & 0x80000000L) != 0) {
			Log.v(TAG, "Legacy Store Wide Code Heard: " + (hex & 0x7fffffff));
			return codeHeard;
		}
		Log.v(TAG, "Legacy Beacon Heard: " + hex);
		return codeHeard;
	}

	protected abstract Long heardCode(long codeHeard, final int rssi);
}
