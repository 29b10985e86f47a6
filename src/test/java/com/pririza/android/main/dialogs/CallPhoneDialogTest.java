/*
 * Checks the call prompt dialog: its message names the place, and the positive button starts the
 * dialer with the number passed in.
 */
package com.pririza.android.main.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The shared call prompt: it names the place, and OK hands the number to the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPhoneDialogTest {

	@Test
	public void okDialsTheNumberWithoutItsPunctuation() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

		// A bare FragmentActivity is enough, because the dialog needs only a fragment manager to
		// show in.
		CallPhoneDialog.newInstance("Care Line", "(888) 555-0100").show(activity.getSupportFragmentManager(), "callDialog");
		// Idling commits the dialog fragment so its AlertDialog exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Are you sure you would like to call Care Line?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Parentheses and the hyphen are removed and the space kept, so "(888) 555-0100" dials
		// "888 5550100".
		assertEquals(Uri.parse("tel:888 5550100"), dial.getData());
	}
}
