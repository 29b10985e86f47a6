/*
 * Opens an outside app by package name through a view intent, or sends the user to that app's
 * store page when it is not installed.
 */
package com.pririza.android.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GooglePlayUtilities {
	private static final String MyChart_Package = "epic.mychart.android";
	private static final String NH_Package = "com.pririza.android";
	
	private static final String Org_ID = "798";
	
	public static void openMyChart(Context context) {
		if(isApplicationInstalled(context, MyChart_Package))
		{
			Intent launchIntent = new Intent(Intent.ACTION_VIEW);
			launchIntent.setDataAndType(Uri.parse("epicmychart://orgselect/orgID=" + Org_ID), null);

			// setPackage limits the intent to the target app, so no other app that handles the
			// same scheme can take it.
			launchIntent.setPackage(MyChart_Package);
			
			context.startActivity(launchIntent);
		} else {
			openApplicationInStore(context, MyChart_Package);
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * exception is the only signal used for false.
	 */
	private static boolean isApplicationInstalled(Context context, String uri) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
	
	/**
	 * Tries the market: scheme first; if no app handles it, the ActivityNotFoundException falls
	 * back to the web store address, which a browser can open.
	 */
	private static void openApplicationInStore(Context context, String appURI) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appURI)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appURI)));
		}
	}
}
