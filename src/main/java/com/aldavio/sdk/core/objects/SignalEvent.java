/*
 * Builds analytics events as JSON and stores them in the event table. Each static factory chooses
 * an action and passes the app and device identity, location and foreground flag from a
 * SignalAnalyticsInfo to the private constructor, along with action-specific key/value pairs. The
 * constructor assembles the JSON and keeps its text in jsonValue, which is the only form of the
 * payload that is persisted. Each new instance gets a random guid, and sentAt stays null until
 * setSentAt is called.
 */
package com.aldavio.sdk.core.objects;

import android.os.Build;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.aldavio.sdk.core.Signal;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = SignalEvent.TABLE_NAME)
public class SignalEvent
{
	public static final String TABLE_NAME = "event";

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String jsonValue;

	/**
	 * This initializer runs on every construction, including when ORMLite creates an instance
	 * before filling it from a row. The value read from the row then replaces the new one.
	 */
	@DatabaseField
	private String guid = UUID.randomUUID().toString();

	@DatabaseField
	private long timestamp;

	@DatabaseField
	private Date sentAt;

	/**
	 * This working object is used only during construction and is not a database field, so it is
	 * empty on instances loaded from the table.
	 */
	private JSONObject jsonObject = new JSONObject();

	private enum ActionEnum
	{
		/**
		 * The constant's name is written as the action value in the JSON.
		 */
		GEO_ENTER, GEO_EXIT, ACTIVATION, SIGNAL_HEARD, ACTIVATION_ENGAGED, BLUETOOTH_DISABLED, USER_ACTION, DEVICE_TOKEN;
	}

	/**
	 * timestamp is assigned to the field and written into the JSON in one expression, so both hold
	 * the same value. Any JSONException is rethrown as IllegalArgumentException.
	 */
	private SignalEvent(ActionEnum action, String appGuid, String deviceGuid, Double latitudeOrNull,
			Double longitudeOrNull, boolean isForeground, String ... extras)
	{
		this();

		try
		{
			jsonObject.put("action", action.name());
			jsonObject.put("appGuid", appGuid);
			jsonObject.put("deviceType", "Android " + Build.VERSION.RELEASE + ";" + Build.MODEL + ";" + Build.DISPLAY);
			jsonObject.put("sdkVersion", Signal.get().getSdkVersion());
			jsonObject.put("deviceGuid", deviceGuid);
			jsonObject.put("timestamp", timestamp = System.currentTimeMillis());
			jsonObject.put("isForeground", isForeground);

			// Location is included only when both coordinates are present and finite, and it is
			// stored as strings. A NaN or infinite value in either coordinate drops both.
			if (latitudeOrNull != null && longitudeOrNull != null
					&& !(latitudeOrNull.isNaN() || longitudeOrNull.isNaN())
					&& !(latitudeOrNull.isInfinite() || longitudeOrNull.isInfinite()))
			{
				jsonObject.put("latitude", latitudeOrNull.toString());
				jsonObject.put("longitude", longitudeOrNull.toString());
			}

			// extras are read as alternating keys and values. An odd trailing element has no
			// partner and is ignored: five extras give two pairs, and index 4 is skipped.
			for (int i = 0; i < extras.length - 1; i += 2)
			{
				jsonObject.put(extras[i], extras[i+1]);
			}

			setJsonValue(jsonObject.toString());
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("Could not place value into Event JSON object.  " + e.getMessage(),
					e);
		}
	}

	/**
	 * ORMLite needs this no-argument constructor to create instances when reading rows.
	 */
	public SignalEvent()
	{
	}

	public static final SignalEvent createActivation(SignalAnalyticsInfo info, long beaconCode, long programId,
			long contentId)
	{
		return new SignalEvent(ActionEnum.ACTIVATION, info.getAppGuid(), info.getDeviceGuid(),
				info.getLatitude(), info.getLongitude(), info.getIsForeground(),
				"beaconCode", beaconCode + "", "contentId", contentId + "", "programId", programId + "",
				"customerIdentifer", info.getCustomerIdentifier(),
				"advertisingIdentifier", info.getAdvertisingIdentifier());
	}

	/**
	 * Sends the same fields as createActivation; only the action name differs.
	 */
	public static final SignalEvent createActivationEngaged(SignalAnalyticsInfo info, long beaconCode,
			long programId, long contentId)
	{
		return new SignalEvent(ActionEnum.ACTIVATION_ENGAGED, info.getAppGuid(), info.getDeviceGuid(),
				info.getLatitude(), info.getLongitude(), info.getIsForeground(),
				"beaconCode", beaconCode + "", "contentId", contentId + "", "programId", programId + "",
				"customerIdentifer", info.getCustomerIdentifier(),
				"advertisingIdentifier", info.getAdvertisingIdentifier());
	}

	/**
	 * Carries only the common fields, with no extras.
	 */
	public static final SignalEvent createBluetoothDisabled(SignalAnalyticsInfo info)
	{
		return new SignalEvent(ActionEnum.BLUETOOTH_DISABLED, info.getAppGuid(), info.getDeviceGuid(),
				info.getLatitude(), info.getLongitude(), info.getIsForeground());
	}

	/**
	 * Concatenating with an empty string turns a null type or token into the text "null", so both
	 * keys are always present.
	 */
	public static final SignalEvent createDeviceToken(SignalAnalyticsInfo info, String type, String token)
	{
		return new SignalEvent(ActionEnum.DEVICE_TOKEN, info.getAppGuid(), info.getDeviceGuid(),
				info.getLatitude(), info.getLongitude(), info.getIsForeground(),
				"type", type + "", "token", token + "",
				"customerIdentifer", info.getCustomerIdentifier(),
				"advertisingIdentifier", info.getAdvertisingIdentifier());
	}

	/**
	 * Geo events carry only an id and a programId, without the customer or advertising
	 * identifiers.
	 */
	public static final SignalEvent createGeoEnter(SignalAnalyticsInfo info, long id, long programId)
	{
		return new SignalEvent(ActionEnum.GEO_ENTER, info.getAppGuid(), info.getDeviceGuid(),
				info.getLatitude(), info.getLongitude(), info.getIsForeground(),
				"id", id + "", "programId", programId + "");
	}

	public static final SignalEvent createGeoExit(SignalAnalyticsInfo info, long id, long programId)
	{
		return new SignalEvent(ActionEnum.GEO_EXIT, info.getAppGuid(), info.getDeviceGuid(),
				info.getLatitude(), info.getLongitude(), info.getIsForeground(),
				"id", id + "", "programId", programId + "");
	}

	/**
	 * rssi is sent as decimal text under the key rssiValue.
	 */
	public static final SignalEvent createSignalHeard(SignalAnalyticsInfo info, long beaconCode, String type,
			int rssi)
	{
		return new SignalEvent(ActionEnum.SIGNAL_HEARD, info.getAppGuid(), info.getDeviceGuid(),
				info.getLatitude(), info.getLongitude(), info.getIsForeground(),
				"beaconCode", beaconCode + "", "type", type + "", "rssiValue", rssi + "",
				"customerIdentifer", info.getCustomerIdentifier(),
				"advertisingIdentifier", info.getAdvertisingIdentifier());
	}

	public static final SignalEvent createUserAction(SignalAnalyticsInfo info, long beaconCode, long programId,
			long contentId, String type)
	{
		return new SignalEvent(ActionEnum.USER_ACTION, info.getAppGuid(), info.getDeviceGuid(),
				info.getLatitude(), info.getLongitude(), info.getIsForeground(),
				"beaconCode", beaconCode + "", "programId", programId + "", "contentId", contentId + "",
				"type", type + "", "customerIdentifer", info.getCustomerIdentifier(),
				"advertisingIdentifier", info.getAdvertisingIdentifier());
	}

	public String getGuid()
	{
		return guid;
	}

	public long getId()
	{
		return id;
	}

	public String getJsonValue()
	{
		return jsonValue;
	}

	public Date getSentAt()
	{
		return sentAt;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setJsonValue(String jsonValue)
	{
		this.jsonValue = jsonValue;
	}

	public void setSentAt(Date sentAt)
	{
		this.sentAt = sentAt;
	}
}
