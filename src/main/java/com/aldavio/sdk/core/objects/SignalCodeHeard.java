/*
 * Abstract base for a heard code: subclasses supply the signal strength and the sampler kind,
 * while this class holds the beacon code and flags and defines identity by the code alone. Because
 * equals and hashCode ignore the flags and the subclass, two samplers hearing the same code
 * compare equal, so a hash set or map keeps only one of them.
 */
package com.aldavio.sdk.core.objects;

import java.io.Serializable;

/**
 * A signal code heard by one of the samplers. The flags carry the code's kind (STOREWIDE) and how
 * it was secured (SECURITY_1).
 */
public abstract class SignalCodeHeard implements Serializable {

	/** The code covers a whole store rather than one shelf. */
	public static final int STOREWIDE = 0x1;
	/** The code was broadcast enciphered. */
	public static final int SECURITY_1 = 0x2;

	/** Bit 31 of a beacon code marks a storewide code. */
	private static final long STOREWIDE_BIT = 0x80000000L;

	private final long mBeaconCode;
	private final int mFlags;

	public SignalCodeHeard(long beaconCode, int flags) {
		mBeaconCode = beaconCode;
		mFlags = flags;
	}

	public long getBeaconCode() {
		return mBeaconCode;
	}

	/**
	 * Storewide when the flags say so or when the code has its storewide bit set.
	 */
	public boolean isStorewide() {
		// Either test is enough on its own: a code such as 0x80000005 is storewide even with flags
		// 0, and flags 0x1 make any code storewide.
		return (mFlags & STOREWIDE) != 0 || (mBeaconCode & STOREWIDE_BIT) != 0;
	}

	/**
	 * The received signal strength of the code.
	 */
	public abstract int getRssi();

	/**
	 * The sampler kind that heard the code, as reported in analytics.
	 */
	public abstract String getSignalType();

	/**
	 * Codes are equal when they carry the same beacon code.
	 */
	@Override
	public boolean equals(Object other) {
		return (other instanceof SignalCodeHeard) && ((SignalCodeHeard) other).mBeaconCode == mBeaconCode;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits into the low ones, the same mix Long.hashCode uses, so equal
		// beacon codes always give equal hashes, as equals needs.
		return (int) (mBeaconCode ^ (mBeaconCode >>> 32));
	}

	@Override
	public String toString() {
		return getSignalType() + " code " + mBeaconCode + " rssi " + getRssi();
	}
}
