/*
 * Turns Signal activations into user-facing UI: proximity card dialogs, system notifications,
 * delayed alarms and URL content screens, through one lazily created singleton that registers
 * itself as the activation client in initialize. Activations arrive through didReceiveActivations
 * or come back later through notification and alarm intents read in onActivityResume and
 * processIntent, and all of them pass the veto checks in canActivateContent before showCardContent
 * builds a dialog. The card state fields (activeCardContent, isExpanded, isCardOpen,
 * mCardActivity, mCardDialog) are shared by these paths and reset only in didCloseCard.
 * Notification extras written by createNotification are read back by isSignalIntent and
 * intentToSignalActivation.
 */
package com.aldavio.sdk.ui.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalActivationClient;
import com.aldavio.sdk.core.SignalCache;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.cache.SignalCacheInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.ui.SignalUI;
import com.aldavio.sdk.ui.SignalUIActivityClient;
import com.aldavio.sdk.ui.SignalUIClient;
import com.aldavio.sdk.ui.activities.SignalContentNavigatorActivity;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;
import com.aldavio.sdk.ui.views.SignalProximityCardDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalUIInternal extends SignalUI implements SignalActivationClient {
	private final static String TAG = "SonicUIInternal";
	private final static String DRAWABLE_NOTIFICATION_ICON = "signal_notification_icon";
	
	/**
	 * Non-delayed notifications all reuse this id, so each one replaces the last, and
	 * onActivityResume can cancel it without knowing which activation posted it.
	 */
	private final static int NOTIFICATION_ID = 0xbc614e;

	/**
	 * Created on first getInternal call through a double-checked lock on the class object.
	 */
	private static SignalUIInternal gInstance = null;
	private SharedPreferences mPrefs;
	private boolean mInitialized = false;
	private Context mContext;
	private SignalResources mResources;
	private SignalUIClient mClient;

	/**
	 * The card currently shown or waiting for an activity; kept while no activity exists so
	 * onActivityResume can show it later.
	 */
	private SignalActivation activeCardContent = null;
	private boolean isExpanded = false;
	private boolean isCardOpen = false;
	private Activity mCardActivity = null;
	/**
	 * URL activation that wanted auto-engagement while no activity was available; it is opened and
	 * cleared on the next resume.
	 */
	private SignalActivation autoEngageContent = null;
	/**
	 * Last intent handed to a card, so the same intent seen again on later resumes does not reopen
	 * its card.
	 */
	private Intent mIntent = null;
	private SignalProximityCardDialog mCardDialog = null;

	protected SignalUIInternal() {
	}
	
	private boolean getFieldValue(SignalActivation content, String key, boolean _default) {
		// A field that is present but not exactly "true" (ignoring case) parses as false; only an
		// absent field yields the default.
		if (content.getField(key) != null) return Boolean.parseBoolean(content.getField(key));
		
		return _default;
	};

	public static final SignalUIInternal getInternal() {
		if (gInstance == null) {
			synchronized (SignalUIInternal.class) {
				if (gInstance == null) gInstance = new SignalUIInternal();
			}
		}

		return gInstance;
	}
	
	private void processIntent(Intent intent) {
		// Only notification intents marked delayed or remote are acted on; plain launches and
		// other intents pass through untouched.
		if (!isSignalDelayedIntent(intent) && !isSignalRemoteIntent(intent)) return;
		if (intent.equals(mIntent)) return;
		
		final SignalActivation activation = intentToSignalActivation(intent);
		// Non-card content types are ignored here and are not remembered in mIntent.
		if (activation.getContentType() == null || !activation.getContentType().equals("CARD_CONTENT")) return;

		mIntent = intent;
		
		// Remote activations are first recorded, then their content is downloaded, and the card is
		// checked and shown only from the download callback, so the dialog does not open before
		// its assets are fetched.
		if (isSignalRemoteIntent(intent)) {
			SignalInternal.getInternal().activatedContent(activation);
			
			SignalCache.OperationCallback callback = new SignalCache.OperationCallback() {

				@Override
				public void operationComplete() {
					if (canActivateContent(Signal.get(), activation)) {
						showCardContent(activation);
					}
				}
				
			};	
			
			SignalCacheInternal.getInternal().downloadContent(activation.getContentType(), SignalActivationRule.parseFieldsDictionary(activation.getFieldsString()), null, callback);
		} else {
			if (canActivateContent(Signal.get(), activation)) {
				showCardContent(activation);
			}
		}		
	}
	
	/**
	 * canActivateContent is used by Sonic to determine if is ok to display a card.
	 *
	 */
	@Override
	public Boolean canActivateContent(Signal Signal, SignalActivation activation) {
		// The client, then the current activity if it implements SignalUIActivityClient, can veto;
		// a null answer counts as no opinion, and only an explicit false blocks.
		if (mClient != null) {
			Boolean result = mClient.canActivateContent(activation);
			if (result != null && result == false) return false;
		}
		
		if (Signal.get().getActivity() != null && Signal.get().getActivity() instanceof SignalUIActivityClient) {
			Boolean result = ((SignalUIActivityClient)Signal.get().getActivity()).canActivate(this, activation);
			if (result != null && result == false) return false;
		}
		
		// With a card already on screen, a new card replaces it only when the active card's
		// OVERWRITE field is true; a card with the same content id never replaces itself.
		if (activation.getContentType().equals("CARD_CONTENT")) {
			if (isExpanded) return false;
			if (activeCardContent == null) return true;
			if (activeCardContent.getContentId() == activation.getContentId()) return false;
			
			JSONObject activeFields = activeCardContent.getFieldsDictionary();
			
			if (activeCardContent != null && activeFields.optBoolean("OVERWRITE") == false)	return false;
			
			JSONObject fields = activation.getFieldsDictionary();
			try {

				// getString throws when a key is absent, so an activation lacking PICTURE (or
				// reaching URL without it) ends in the catch and is allowed without further cache
				// checks.
				String picture = fields.getString("PICTURE");
				if (picture != null) {
					// A missing cache file starts a download and refuses the card for now; a later
					// call finds the file cached and passes.
					if (SignalCacheInternal.getInternal().cacheFileExists(picture) == false) {			
						SignalCacheInternal.getInternal().getCacheFile(picture, null);
						return false;
					}
				}
				
				String url = fields.getString("URL");
				if (url != null) {
					if (SignalCacheInternal.getInternal().cacheFileExists(url) == false) {			
						SignalCacheInternal.getInternal().getCacheFile(url, null);
						return false;
					}
				}

			} catch(JSONException e) {
				return true;
			}
		}
		
		return true;			
	}

	public void createNotification(SignalActivation activation) {
		String notificationText = activation.getField("NOTIFICATION_TEXT");
		int iconResourceId = 0;

		// Icon choice falls through three sources: the client's resource id, then the app's own
		// drawable named by DRAWABLE_NOTIFICATION_ICON, then the platform's ic_dialog_info.
		if (SignalUI.get().getClient() != null) {
			iconResourceId = SignalUI.get().getClient().getNotificationIconResourceId();			
		}
		
		if (iconResourceId == 0) {
			SignalResources resources = getInternal().getResources();
			int drawableResourceId;
			if (resources != null) {
				drawableResourceId = resources.getResourceDrawable(DRAWABLE_NOTIFICATION_ICON);
			} else {
				drawableResourceId = android.R.drawable.ic_dialog_info;
			}
			
			if (drawableResourceId > 0) {
				iconResourceId = drawableResourceId; 
			}
		}
		
		if (iconResourceId == 0) {		
			Log.e(TAG, "notification icon would be 0, did you fail to provide a drawable? Using android's ic_dialog_info");
			iconResourceId = android.R.drawable.ic_dialog_info;
		}
		
		int notificationId = 0;
		// Delayed activations get an id cut from the current time so each stays as its own
		// notification instead of replacing the shared NOTIFICATION_ID one.
		if (activation.isDelayed()) {
			notificationId = (int)System.currentTimeMillis();
		} else {
			notificationId = NOTIFICATION_ID;
		}
		Intent i = new Intent();
		
		// Copying the launcher's package, action and component makes a tap open the app's launch
		// activity, whose intent then carries the extras below into onActivityResume.
		Intent baseIntent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
		if (baseIntent != null) {
			i.setPackage(baseIntent.getPackage());
			i.setAction(baseIntent.getAction());
			i.setComponent(baseIntent.getComponent());
		}
		
		// These string extras are the format isSignalIntent, isSignalDelayedIntent and
		// intentToSignalActivation parse; the booleans and ids are stored as text for that reason.
		i.putExtra("notificationSource", "Signal360");
		i.putExtra("activationId", String.valueOf(activation.getId()));
		i.putExtra("contentId", String.valueOf(activation.getContentId()));
		i.putExtra("contentType", activation.getContentType());
		i.putExtra("fields", activation.getFieldsString());
		i.putExtra("delayed", String.valueOf(activation.isDelayed()));

		
		if (mClient != null) {
			Intent newIntent = mClient.decorateNotificationIntent(i);
			if (newIntent != null) i = newIntent;
		}
		
		// The notification id doubles as the request code, so non-delayed notifications reuse and
		// update a single PendingIntent while delayed ones each get their own.
		PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(getContext()).setSmallIcon(iconResourceId).setTicker(notificationText)
				.setContentTitle(notificationText).setContentText(notificationText).setContentIntent(pendingIntent).build();
		// Assigning rather than OR-ing replaces any flags the builder set with auto-cancel alone.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		if (mClient != null) {
			Notification newNotification = mClient.decorateNotification(notification);
			if (newNotification != null) notification = newNotification;
		}

		if (!activation.isDelayed()) {
			manager.cancel(notificationId);
		}
		manager.notify(notificationId, notification);
	}
	
	/** 
	 * didCloseCard should be called when the user chooses to close or dismiss a content card.
	 *
	 */
	public void didCloseCard() {
		// State is captured and cleared before the client is told, so a card shown from within
		// didCloseSplashCard starts from a closed, unexpanded state.
		SignalActivation activation = activeCardContent;
		boolean expanded = isExpanded;
		activeCardContent = null;
				
		mCardDialog = null;
		mCardActivity = null;
		isCardOpen = false;
		isExpanded = false;
		
		if (SignalUI.get().getClient() != null) {
			SignalUI.get().getClient().didCloseSplashCard(activation, expanded);
		}
	}
	
	public void didExpandCard() {
		isExpanded = true;
	}
	
	/** 
	 * didReceiveActivations is called by Sonic to notify the client of new activations.
	 *
	 */
	public void didReceiveActivations(List<SignalActivation> activations) {
		// Delayed cards become alarms and skip the immediate notification; other cards show at
		// once; URL content with AUTO_ENGAGE opens directly, or waits in autoEngageContent when no
		// activity exists.
		for (SignalActivation activation : activations) {
			boolean notifyPublisher = true;
			if (activation.getContentType().equals("CARD_CONTENT")) {
				if (activation.isDelayed()) {
					scheduleNotification(activation);
					notifyPublisher = false;
				} else {
					showCardContent(activation);
				}
			} else if ((activation.getContentType().equals("URL_CONTENT")) && activation.getFieldsDictionary().optBoolean("AUTO_ENGAGE")) {
					showContent(Signal.get().getActivity(), activation);
					if (Signal.get().getActivity() == null) {
						autoEngageContent = activation;
					}
			}
			
			String notificationText = activation.getField("NOTIFICATION_TEXT");
			// A notification is posted only when the app is not in the foreground and the
			// activation carries non-empty NOTIFICATION_TEXT.
			if ((notifyPublisher) && (notificationText != null) && (notificationText.length() > 0) && SignalInternal.getInternal().isForeground() == false) {
				createNotification(activation);
			}
		}
	}

	public Activity getActivity() {
		return Signal.get().getActivity();
	}

	@Override
	public SignalUIClient getClient() {
		return mClient;
	}

	public Context getContext() {
		return Signal.get().getContext();
	}

	public SharedPreferences getPreferences() {
		if (mPrefs == null) {
			synchronized(this) {
				if (mPrefs == null) {
					// The preferences file name is the package name plus ".sonic.prefs.ui", e.g.
					// "com.example.app.sonic.prefs.ui".
					mPrefs = getContext().getSharedPreferences(getContext().getPackageName() + ".sonic.prefs.ui", Context.MODE_PRIVATE);
				}
			}
		}

		return mPrefs;
	}

	public SignalResources getResources() {
		return mResources;
	}
	
	/**
	 * Call initialize to set up the UI client and its resource class.
	 * @param context The current context (including activity) of the calling application.
	 * 
	 */
	@Override
	public synchronized boolean initialize(Context context, SignalUIClient client, Class<?> resourceClazz) {
		// A repeat call with the same context (or its application context), client and resource
		// class returns true without redoing setup.
		if ((context != null) && (mContext != null) && 
			(mContext.equals(context) || mContext.equals(context.getApplicationContext())) && 
			(mClient != null) && mClient.equals(client) &&
			(mResources != null) && mResources.getResourceClazz().equals(resourceClazz)) {
			return true;
		}

		if (context == null) {
			Log.w(TAG, "Signal UI initialize was called with a null context");
			return false;
		}
		
		mResources = new SignalResources(resourceClazz);			
		// An Activity is swapped for its application context so the singleton does not hold on to
		// a screen.
		mContext = context instanceof Activity ? context.getApplicationContext() : context;
		mClient = client;
		
		SharedPreferences.Editor ed = getPreferences().edit();
		// The resource class name is persisted so initializeOrphaned can rebuild resources when
		// the process starts without a client calling initialize.
		ed.putString("sonic.client.resourceClass", resourceClazz.getName());
		ed.commit();
		
		Signal.get().setActivationClient(SignalUIInternal.this);		
		mInitialized = true;
		
		return true;
	}
	
	public void initializeOrphaned(Context context) {
		mContext = context instanceof Activity ? context.getApplicationContext() : context;
		
		try {
			// With no stored class name, Class.forName receives null and throws; the exception is
			// printed and mResources keeps its prior value.
			mResources = new SignalResources(Class.forName(getPreferences().getString("sonic.client.resourceClass", null)));			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public SignalActivation intentToSignalActivation(Intent intent) {
		String contentType = intent.getStringExtra("contentType");
		String activationIdString = intent.getStringExtra("activationId");
		// Missing id extras become -1; a non-numeric value throws NumberFormatException.
		int activationId = Integer.valueOf(activationIdString == null ? "-1" : activationIdString);
		String contentIdString = intent.getStringExtra("contentId");
		long contentId = Long.valueOf(contentIdString == null ? "-1" : contentIdString);
		String fields = intent.getStringExtra("fields");
		long now = System.currentTimeMillis();

		SignalActivation activation = new SignalActivation();
		activation.setId(activationId);
		activation.setContentId(contentId);
		activation.setFieldsString(fields);
		activation.setContentType(contentType);
		// Start and end are both set to the moment of parsing, since the intent carries no
		// schedule.
		activation.setStartDate(now);
		activation.setEndDate(now);
		
		return activation;		
	}

	public boolean isSignalDelayedIntent(Intent intent) {
		if (!isSignalIntent(intent)) return false;
		
		String test = intent.getStringExtra("delayed");
		if (test == null) return false;
		
		return (test.equals("true"));
	}
	
	public boolean isSignalIntent(Intent intent) {
		return (((intent.getStringExtra("notificationSource") != null)) && (intent.getStringExtra("notificationSource").equals("Signal360")));
	}
	
	public boolean isSignalRemoteIntent(Intent intent) {
		if (!isSignalIntent(intent)) return false;
		
		String test = intent.getStringExtra("remote");
		if (test == null) return false;
		
		return (test.equals("true"));
	}
	
	@Override
	public void onActivityPause(Signal Signal, Activity activity) {
	}
	
	@Override
	public void onActivityResume(Signal Signal, Activity activity) {
		if (getContext() != null) {
			NotificationManager manager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(NOTIFICATION_ID);
		}
		
		if (activeCardContent != null) {
			showCardContent(activeCardContent);
		}
		
		processIntent(activity.getIntent());		
		
		if (autoEngageContent != null) {
			showContent(Signal.get().getActivity(), autoEngageContent);
			autoEngageContent = null;
		}
	}
	
	public void scheduleNotification(SignalActivation activation) {
		String delay;
		try {
			delay = (activation.getFieldsDictionary().getString("DELAY"));
		} catch(JSONException e) {
			return;
		}
		
		// DELAY is read as seconds: "30" puts the alarm 30 seconds after now; a non-numeric value
		// throws NumberFormatException, which is not caught here.
		Long delayTime = Long.valueOf(delay);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.SECOND, delayTime.intValue()); 
		
		AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(getContext().ALARM_SERVICE); 
		
		// A time-derived request code keeps each scheduled activation's PendingIntent distinct, so
		// a later schedule does not overwrite an earlier alarm.
		int requestCode = (int) System.currentTimeMillis();
		
		Intent intent = SignalIntent.createDelayedActivationIntent(getContext(), activation);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// RTC_WAKEUP fires on wall-clock time and may wake the device; the broadcast intent is
		// built by SignalIntent.
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

	}
	
	public void showCardContent(SignalActivation activation) {
		if ("CARD_CONTENT".equals(activation.getContentType())) {
			Activity activity = Signal.get().getActivity();
			// Returns early when the same content is already open in the same activity, so
			// repeated resumes do not rebuild the dialog.
			if (isCardOpen && (activeCardContent != null && activation.getContentId() == activeCardContent.getContentId()) && (mCardActivity != null) && (mCardActivity.equals(activity))) return;
			if (isExpanded) return;
			isCardOpen = true;
			
			if (mClient != null) {
				JSONObject newFields = mClient.decorateCard(activation.getFieldsDictionary());
				// The client may return replacement fields; null keeps the activation's own.
				if (newFields != null) activation.setFieldsDictionary(newFields);
			}
			
			activeCardContent = activation;
			// An old dialog is dismissed only if it belongs to the current activity; a dialog from
			// another activity is dropped without dismissing.
			if ((mCardDialog != null) && (mCardActivity != null) && (mCardActivity.equals(activity))) {
				mCardDialog.dismiss();
				mCardDialog = null;
			}
			
			// With no activity the activation is still stored as active, so onActivityResume shows
			// it once an activity exists.
			if (activity != null) {
				mCardActivity = activity;
				mCardDialog = new SignalProximityCardDialog(activity, activation);
			} else {
				mCardActivity = null;
				mCardDialog = null;
			}
		}
	}
		
	/** 
	 * showContent is used to handle defined app content based on URL
	 * @param context The current context (including activity) of the calling application.
	 * @param activation The fields that defined this activation.
	 */
	@Override
	public void showContent(Context context, SignalActivation activation) {
		if (context == null) return;
		
		if ("URL_CONTENT".equals(activation.getContentType())) {				
			String url = activation.getField("URL");
			boolean external = false;

			try {
				URL test = new URL(url);
				if (!test.getProtocol().toLowerCase().equals("http") && !test.getProtocol().toLowerCase().equals("https")) {
					external = true;
				}
			} catch(MalformedURLException e) {
				external = url != null && Uri.parse(url).getScheme() != null;
			}
	
			// Engagement is recorded before either screen is launched.
			Signal.get().engagedContent(activation);
			if (external) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				context.startActivity(i);
			} else {			
				SignalIntent i = new SignalIntent(context, SignalContentWebViewActivity.class);				
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("com.aldavio.sdk.EXTRA_CONTENT", activation);
				context.startActivity(i);
			}			
		}
	}

	@Override
	public void showContentNavigator(Context context) {
		context.startActivity(new Intent(context, SignalContentNavigatorActivity.class));
	}


}
