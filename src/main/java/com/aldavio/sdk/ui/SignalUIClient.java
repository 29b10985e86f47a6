package com.aldavio.sdk.ui;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.aldavio.sdk.core.objects.SignalActivation;

import org.json.JSONObject;

/***
 * This interface lets the app shape and veto what the Signal UI shows. Returning null from any
 * method keeps the UI's own choice.
 ***/
public interface SignalUIClient {

	/**
	 * @return False to keep the activation from being shown
	 */
	Boolean canActivateContent(SignalActivation activation);

	/**
	 * @return The drawable for notifications, or 0 for the UI's own
	 */
	int getNotificationIconResourceId();

	/**
	 * @return The intent a notification opens, or null to keep the given one
	 */
	Intent decorateNotificationIntent(Intent intent);

	/**
	 * @return The notification to post, or null to keep the given one
	 */
	Notification decorateNotification(Notification notification);

	/**
	 * A card was closed.
	 *
	 * @param activation The card's activation
	 * @param expanded True if the card was expanded into its content
	 */
	void didCloseSplashCard(SignalActivation activation, boolean expanded);

	/**
	 * @return The fields a card or list row is shown with, or null to keep the given ones
	 */
	JSONObject decorateCard(JSONObject fields);

	/**
	 * @return The row view for the content list, or null for the UI's own
	 */
	View getContentNavigatorRowView(View convertView, ViewGroup parent, SignalActivation activation);

	/**
	 * A card is about to expand into a URL.
	 *
	 * @return The URL to open instead, an empty string to open none, or null to keep the URL
	 */
	String willExpandSplashCard(SignalActivation activation, String url);
}
