package com.sonicnotify.sdk.core.internal.audio;

/**
 * Stand-in for the vendor's native beacon library, which no registry serves. Its cipher is not
 * available, so this stand-in takes the codes that the stand-in beacons broadcast as plain codes.
 */
public final class BeaconSamplerNative {

	private BeaconSamplerNative() {
	}

	/**
	 * The beacon code carried by a scanned code; stand-in beacons carry it unciphered.
	 */
	public static long decrypt(long code) {
		return code;
	}
}
