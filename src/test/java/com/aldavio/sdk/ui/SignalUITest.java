package com.aldavio.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldavio.sdk.SignalTestSupport;
import com.aldavio.sdk.SignalTestSupport.RecordingClient;
import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.ui.activities.SignalContentNavigatorActivity;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;
import com.aldavio.sdk.ui.internal.SignalUIInternal;
import com.aldavio.sdk.ui.views.SignalIndicatorView;
import com.aldavio.sdk.ui.views.SignalProximityCardDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Proximity cards, notifications, URL content, the content navigator and the signal indicator.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalUITest {

	private RecordingClient mClient;
	private Activity mActivity;

	@Before
	public void setUp() throws Exception {
		SignalTestSupport.reset();
		mClient = new RecordingClient();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Signal.get().initialize(mActivity, mClient, "app-guid");
		// SignalUI must initialize with the resource package's R class, and a null second argument
		// is accepted.
		assertTrue(SignalUI.get().initialize(mActivity, null, com.pririza.android.R.class));
	}

	@After
	public void tearDown() {
		// Restores the AsyncTask executor that the navigator test replaces, so the inline executor
		// does not carry over into later tests.
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Turns alternating key and value arguments into a JSON fields object. An odd count fails on
	 * pairs[i + 1].
	 */
	private static JSONObject fields(Object... pairs) throws Exception {
		JSONObject fields = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) fields.put((String) pairs[i], pairs[i + 1]);
		return fields;
	}

	/**
	 * Inserts a card rule for code 300 with a card URL and a button URL. It marks mActivity as
	 * resumed, then reports 300 heard at -60, so the card dialog must be showing at once with the
	 * rule's URL loaded.
	 */
	private WebView showCard() throws Exception {
		SignalTestSupport.insertRule(1, 11, 300, 1, SignalActivationRule.TYPE_CARD_CONTENT,
				fields("URL", "https://cards.example/card.html", "B1_URL", "https://cards.example/offer"));
		Signal.get().onActivityResume(mActivity);
		Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(300, -60));

		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(card instanceof SignalProximityCardDialog);
		assertTrue(card.isShowing());
		WebView web = SignalTestSupport.find(card.getWindow().getDecorView(), WebView.class);
		assertEquals("https://cards.example/card.html", shadowOf(web).getLastLoadedUrl());
		return web;
	}

	@Test
	public void aCardClosedByTheUserAsksOnceAboutPrivacy() throws Exception {
		WebView web = showCard();

		// Sends the close link through the card's WebViewClient, as a tap inside the page would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sonicnotify://closeCard");

		assertEquals("CLICK_CLOSE_BUTTON", SignalTestSupport.events("USER_ACTION").get(0).getString("type"));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// Choosing item 1 opts the user out and logs NOTICE_DECLINE. It also sets the preference
		// recording that the prompt was shown.
		shadowOf(prompt).clickOnItem(1); // Never
		assertTrue(Signal.get().isUserOptedOut());
		assertTrue(SignalUIInternal.getInternal().getPreferences().getBoolean("sonic.was_privacy_prompted", false));
		assertEquals("NOTICE_DECLINE", SignalTestSupport.events("USER_ACTION").get(1).getString("type"));
	}

	@Test
	public void anExpandedCardOpensItsContentAndBlocksNewCardsUntilClosed() throws Exception {
		WebView web = showCard();

		// The url parameter is percent-encoded, and source=button1 is logged as CLICK_LEFT_BUTTON.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"sonicnotify://expandCard?url=https%3A%2F%2Fcards.example%2Fmore&source=button1");

		Intent opened = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(SignalContentWebViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(SignalIntent.ACTION_VIEW_FROM_CARD, opened.getAction());
		assertEquals("CLICK_LEFT_BUTTON", SignalTestSupport.events("USER_ACTION").get(0).getString("type"));
		assertEquals(1, SignalTestSupport.events("ACTIVATION_ENGAGED").size());

		// Starts the content activity with the same intent to check that it decodes the url and
		// loads it.
		ActivityController<SignalContentWebViewActivity> content = Robolectric.buildActivity(SignalContentWebViewActivity.class, opened).setup();
		assertEquals("https://cards.example/more", shadowOf(SignalTestSupport.find(content.get().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		SignalActivation other = new SignalActivation();
		other.setContentType(SignalActivationRule.TYPE_CARD_CONTENT);
		other.setContentId(99);
		// While that content is open, another card (id 99) may not activate. Once the content
		// activity is finished and destroyed, it may.
		assertFalse(SignalUIInternal.getInternal().canActivateContent(Signal.get(), other));

		content.get().finish();
		content.pause().stop().destroy();
		assertTrue(SignalUIInternal.getInternal().canActivateContent(Signal.get(), other));
	}

	@Test
	public void aCardButtonWithAPhoneLinkOpensTheDialer() throws Exception {
		WebView web = showCard();

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"sonicnotify://expandCard?url=tel%3A5551234&source=button1");

		Intent opened = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("tel:5551234", opened.getDataString());
	}

	@Test
	public void backgroundActivationsNotifyAndDelayedCardsComeBackThroughAnAlarm() throws Exception {
		// Two rules on code 300, heard without a resumed activity. The URL content posts a
		// notification titled with its NOTIFICATION_TEXT at once. The card with DELAY 60 is
		// scheduled through a single alarm.
		SignalTestSupport.insertRule(1, 11, 300, 1, SignalActivationRule.TYPE_URL_CONTENT,
				fields("URL", "https://offers.example/a", "NOTIFICATION_TEXT", "An offer nearby"));
		SignalTestSupport.insertRule(2, 21, 300, 1, SignalActivationRule.TYPE_CARD_CONTENT,
				fields("URL", "https://cards.example/card.html", "NOTIFICATION_TEXT", "A card for later", "DELAY", "60"));
		NotificationManager notifications = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager alarms = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);

		Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(300, -60));

		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("An offer nearby", shadowOf(posted.get(0)).getContentTitle().toString());
		// The tap intent carries notificationSource Signal360, the same extra the cache test puts
		// on its remote intent.
		Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals("Signal360", tapped.getStringExtra("notificationSource"));

		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// Firing the alarm and idling the main looper posts the delayed card's notification, whose
		// tap intent is marked delayed "true".
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		posted = shadowOf(notifications).getAllNotifications();
		assertEquals(2, posted.size());
		Intent later = null;
		for (Notification n : posted) {
			Intent i = shadowOf(n.contentIntent).getSavedIntent();
			if ("true".equals(i.getStringExtra("delayed"))) later = i;
		}
		assertNotNull(later);

		// Opening an activity with that intent and resuming Signal on it brings the card up as a
		// dialog.
		Activity opened = Robolectric.buildActivity(Activity.class, later).setup().get();
		Signal.get().onActivityResume(opened);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SignalProximityCardDialog);
	}

	@Test
	public void urlContentOpensInTheWebViewOrAnotherApp() throws Exception {
		// One activation uses a web address, the other a mailto: link. The first opens
		// SignalContentWebViewActivity and the second an ACTION_VIEW intent for another app, and
		// each counts as engaged.
		SignalActivation web = new SignalActivation();
		web.setContentType(SignalActivationRule.TYPE_URL_CONTENT);
		web.setFieldsString(fields("URL", "https://offers.example/a").toString());
		SignalActivation mail = new SignalActivation();
		mail.setContentType(SignalActivationRule.TYPE_URL_CONTENT);
		mail.setFieldsString(fields("URL", "mailto:offers@example.org").toString());

		SignalUI.get().showContent(mActivity, web);
		Intent opened = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(SignalContentWebViewActivity.class.getName(), opened.getComponent().getClassName());
		SignalContentWebViewActivity content = Robolectric.buildActivity(SignalContentWebViewActivity.class, opened).setup().get();
		assertEquals("https://offers.example/a", shadowOf(SignalTestSupport.find(content.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

		SignalUI.get().showContent(mActivity, mail);
		opened = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("mailto:offers@example.org", opened.getDataString());
		assertEquals(2, SignalTestSupport.events("ACTIVATION_ENGAGED").size());
	}

	@Test
	public void theNavigatorListsActiveUrlContentAndDeletesItForGood() throws Exception {
		// Runs AsyncTasks inline so the navigator's list is filled before it is read.
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		// One URL rule and one card rule on code 300. The navigator lists only the URL content,
		// showing its TITLE and SUBTITLE.
		SignalTestSupport.insertRule(1, 11, 300, 1, SignalActivationRule.TYPE_URL_CONTENT,
				fields("URL", "https://offers.example/a", "TITLE", "Coffee", "SUBTITLE", "Half price", "BG_COLOR", "336699"));
		SignalTestSupport.insertRule(2, 21, 300, 1, SignalActivationRule.TYPE_CARD_CONTENT,
				fields("URL", "https://cards.example/card.html"));
		Signal.get().onActivityResume(mActivity);
		Signal.get().getActivationsWithCodeHeard(new SignalBluetoothCodeHeard(300, -60));

		SignalUI.get().showContentNavigator(mActivity);
		Intent opened = shadowOf(mActivity).getNextStartedActivity();
		SignalContentNavigatorActivity navigator = Robolectric.buildActivity(SignalContentNavigatorActivity.class, opened).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = SignalTestSupport.find(navigator.getWindow().getDecorView(), ListView.class);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Coffee", ((TextView) row.findViewById(com.pririza.android.R.id.signal_content_list_title)).getText().toString());
		assertEquals("Half price", ((TextView) row.findViewById(com.pririza.android.R.id.signal_content_list_description)).getText().toString());

		// A long press removes the row, and afterwards getAllActiveContent reports one item.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0);
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(1, Signal.get().getAllActiveContent().size());
	}

	@Test
	public void theIndicatorFlashesWhenASignalIsHeard() {
		SignalIndicatorView indicator = new SignalIndicatorView(mActivity);
		// Attaching the indicator and idling the looper lets it settle before the broadcast, and
		// it starts out not flashing.
		mActivity.setContentView(indicator);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(indicator.isFlashing());

		// The heard intent is limited to the app's own package. Running one main-looper task
		// delivers it, after which the indicator reports flashing.
		mActivity.sendBroadcast(SignalIntent.createSignalHeardIntent(mActivity, new SignalBluetoothCodeHeard(300, -60))
				.setPackage(mActivity.getPackageName()));
		// The receiver runs first; the flash then plays out on the frames after it.
		shadowOf(Looper.getMainLooper()).runOneTask();


		assertTrue(indicator.isFlashing());
	}
}
