/*
 * Immutable holder: the constructor takes every value once and the getters hand them back
 * unchanged, so a caller builds one per event and passes it on without further setup. Nothing is
 * checked or copied on the way in, so nulls pass straight through to whoever reads the getters.
 */
package com.aldavio.sdk.core.objects;

/**
 * The context stamped on every analytics event: who (application, device, customer, advertising
 * identifier), where (last known position, if any) and whether the app was in front.
 */
public class SignalAnalyticsInfo {

	private final String mAppGuid;
	private final String mDeviceGuid;
	/**
	 * Boxed Double rather than double so that a missing position can be null; latitude and
	 * longitude are stored independently, and the constructor does not require both to be null
	 * together.
	 */
	private final Double mLatitude;
	private final Double mLongitude;
	private final boolean mIsForeground;
	private final String mCustomerIdentifier;
	private final String mAdvertisingIdentifier;

	public SignalAnalyticsInfo(String appGuid, String deviceGuid, Double latitude, Double longitude,
			boolean isForeground, String customerIdentifier, String advertisingIdentifier) {
		mAppGuid = appGuid;
		mDeviceGuid = deviceGuid;
		mLatitude = latitude;
		mLongitude = longitude;
		mIsForeground = isForeground;
		mCustomerIdentifier = customerIdentifier;
		mAdvertisingIdentifier = advertisingIdentifier;
	}

	public String getAppGuid() {
		return mAppGuid;
	}

	public String getDeviceGuid() {
		return mDeviceGuid;
	}

	/**
	 * Null when no position is known.
	 */
	public Double getLatitude() {
		return mLatitude;
	}

	public Double getLongitude() {
		return mLongitude;
	}

	public boolean getIsForeground() {
		return mIsForeground;
	}

	public String getCustomerIdentifier() {
		return mCustomerIdentifier;
	}

	/**
	 * Null when the advertising identifier is disabled or unavailable.
	 */
	public String getAdvertisingIdentifier() {
		return mAdvertisingIdentifier;
	}
}
