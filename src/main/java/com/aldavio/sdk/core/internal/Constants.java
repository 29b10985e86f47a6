/*
 * Collects shared values as interface fields, which Java makes implicitly public, static and
 * final. SignalBroadcastReceiver implements the interface so it can use them without
 * qualification. The groups are millisecond delays, SharedPreferences file and key names,
 * field-name strings, TimeUnit-derived timeouts, a sample rate and integer request codes. None of
 * this has behavior of its own, so a changed string or number changes what other code stores,
 * looks up or compares.
 */
package com.aldavio.sdk.core.internal;

import java.util.concurrent.TimeUnit;

/**
 * Constants for Signal
 *
 */
public interface Constants {

	/**
	 * Durations written as bare longs are in milliseconds, as their trailing notes say; 500 is
	 * half a second.
	 */
	public static final long DESTROY_DELAY_NO_BACKGROUND 	= 500; // msec

	//-- bluetooth information
	public static final long FIRST_TIME_RECEIVED 			= -1;
	/**
	 * 30000 ms is 30 seconds.
	 */
	public static final long RECENTLY_RECIEVED_TIME 		= 30000; // msec

	/**
	 * 9000 ms is 9 seconds, shorter than the 30-second RECENTLY_RECIEVED_TIME window.
	 */
	public static final long BEACON_SEARCH_MAX_TIME 									= 9000; // msec
	public static final long BLUETOOTH_CODE_HEARD_RSSI_EQUAlITY_THRESHOLD = 10;

	// shared preference keys
	public static final String PREF_FILE_NAME 							= "sonic.prefs";
	/**
	 * Names a second preferences file, distinct from PREF_FILE_NAME, so the same key in each file
	 * holds a separate value.
	 */
	public static final String PREF_FILE_NAME_CORE 					= "sonic.prefs.core";
	/**
	 * The string values are what gets persisted, not the constant names. Editing a value leaves
	 * data already saved under the old spelling unreachable, while renaming the constant changes
	 * nothing on disk.
	 */
	public static final String PREF_REGISTRATION_VERSION 		= "sonic.registration_version";
	public static final String PREF_REGISTRATION_ID 				= "sonic.registration_identifier";
	public static final String PREF_DISABLED 									= "sonic.disabled";
	public static final String PREF_QUIET 											= "sonic.quiet";
	public static final String PREF_SDK_STATUS 								= "sonc.sdk_status";
	public static final String PREF_OPT_IN_DATE 							= "sonic.opt_in_date";
	public static final String PREF_OPT_OUT 									= "sonic.opt_out";
	public static final String PREF_DEVELOPER_MODE 					= "sonic.developer_mode_without_deployment_license";
	public static final String PREF_LISTENING_MODE 						= "sonic.start_called";
	public static final String PREF_USE_LOCATION 							= "sonic.use_location";
	public static final String PREF_LISTENING_CURRENTLY_RUNNING = "sonic.running";
	public static final String PREF_AUDIO_BACKGROUND_TIMEOUT_SEC = "sonic.audio_background_timeout_sec";
	public static final String PREF_BLUETOOTH_BACKGROUND_TIMEOUT_SEC = "sonic.bluetooth_background_timeout_sec";
	public static final String PREF_AUDIO_LOCATION_BACKGROUND_TIMEOUT_SEC = "sonic.audio_location_timeout_sec";
	public static final String PREF_BLUETOOTH_LOCATION_TIMEOUT_SEC = "sonic.bluetooth_location_timeout_sec";
	public static final String PREF_LOCATION_TIMEOUT 					= "sonic.location_timeout";
	public static final String PREF_USE_AUDIO 								  = "sonic.use_audio";
	public static final String PREF_USE_BACKGROUND 							= "sonic.use_background";
	public static final String PREF_USE_NOTICE_AND_CHOICE 			= "sonic.use_notice_and_choice";
	public static final String PREF_APPLICATION_GUID 						= "sonic.guid";
	public static final String PREF_LAST_CONFIG_UPDATE 					= "sonic.config.lastUpdate";
	public static final String PREF_SECRET_KEY 									= "sonic.secretKey";
	public static final String PREF_ACCESS_KEY 									= "sonic.accessKey";
	public static final String PREF_CUSTOMER_IDENTIFIER 				= "sonic.customer_identifier";
	public static final String PREF_CUSTOMER_TAGS 							= "sonic.customer_tags";
	public static final String PREF_USE_CUSTOM_PAYLOAD 					= "sonic.use_custom_payload";
	public static final String PREF_USE_BLUETOOTH 							= "sonic.use_bluetooth";
	public static final String PREF_USE_BLUETOOTH_PROMPT 				= "sonic.use_bluetooth_prompt";
	public static final String PREF_USE_SECOND_BAND 						= "sonic.use_second_band";
	public static final String PREF_FORCE_ADVERTISING_ID_OFF 		= "sonic.force_disable_advertising_id";
	public static final String PREF_DEFAULT_CONTENT_FIELDS 			= "sonic.default_content_fields";
	public static final String PREF_DEFAULT_CONTENT_ID 					= "sonic.default_content_id";
	public static final String PREF_DEFAULT_CONTENT_TYPE 				= "sonic.default_content_type";
	public static final String PREF_WAS_DEFAULT_CONTENT_DELIVERED = "sonic.was_default_content_delivered";
	public static final String PREF_DEVICE_FREQUENCY_CAP 				= "sonic.device_frequency_cap";
	/**
	 * The backend's base URL, kept in the core preferences; while it is unset the SDK stays local.
	 */
	public static final String PREF_SERVER_URL 								= "sonic.server_url";

	//-- fields
	public static final String FIELD_TIME_INTERVAL = "timeInterval";
	public static final String FIELD_DEVICE_ID = "deviceId";
	public static final String FIELD_UU_ID = "uuid";
	public static final String FIELD_APP_GUID = "applicationGuid";
	public static final String FIELD_BEACON_CODE = "beaconCode";
	public static final String FIELD_DEVICE_TYPE_ALIAS = "deviceTypeAlias";
	public static final String FIELD_CONTENT_ID = "contentId";
	public static final String FIELD_PROGRAM_ID = "programId";
	/**
	 * Matches the literal key that SignalIntent.createActivationsReceivedIntent uses for its list
	 * extra; changing one without the other makes them diverge.
	 */
	public static final String FIELD_ACTIVATIONS = "activations";
	public static final String FIELD_SECONDS_FROM_GMT = "secondsFromGmt";
	
	//-- delay constants
	public static final long DEFAULT_LOCATION_TIMEOUT = TimeUnit.SECONDS.toMillis(900);
	
	/**
	 * TimeUnit.SECONDS.toMillis(3) gives 3000, so these two are in milliseconds like the bare
	 * delays. Because they come from a method call they are not compile-time constants, so they
	 * are set when the interface initializes and are not inlined into callers.
	 */
	public static final long SIGNAL_HEARD_REPORT_CODE_TIMEOUT 	= TimeUnit.SECONDS.toMillis(3);
	public static final long SIGNAL_REACTIVATION_TIMEOUT 				= TimeUnit.SECONDS.toMillis(3);

	//-- user notification IDs
	public final static int LICENSE_NOTIFICATION_ID 	= 87654321;

	public static final String DEVICE_TYPE = "ANDROID";

	//-- audio sample rate
	public static final int SAMPPERSEC = 44100;
	
	//-- request codes
	public static final int REQ_REGISTER_DEVICE 	= 0;
	/**
	 * The request codes from REQ_REGISTER_DEVICE = 0 through REQ_EVENTS = 7 are all distinct, one
	 * per value with no gaps. A new code needs an unused number to stay distinguishable from
	 * these.
	 */
	public static final int REQ_GET_ACTIVATION 		= 1;
	public static final int REQ_MARK_ENGAGED 			= 2;
	public static final int REQ_UPDATE_CACHE 			= 3;
	public static final int REQ_LOCATION_UPDATE		= 4;
	public static final int REQ_CREATE_ACTIVATION = 5;
	public static final int REQ_INIT_DEVICE 			= 6;
	public static final int REQ_EVENTS 						= 7;
}
