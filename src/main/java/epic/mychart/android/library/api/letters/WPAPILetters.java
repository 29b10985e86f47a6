package epic.mychart.android.library.api.letters;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Class: WPAPILetters
 *
 * API for the Letters feature within Patient Experience.
 */
public class WPAPILetters {

	private WPAPILetters() { }

	/**
	 * Method: accessResultForLetters
	 * Description: Whether or not the client has access to the letters feature - represents result to client and server.
	 */
	public static WPAccessResult accessResultForLetters() {
		// Check for NOT_AUTHENTICATED
		if (!TextViewUtils.isAuthenticated()) {
			// Only the first failing check is reported; authentication is tested before server
			// support and security.
			return WPAccessResult.NOT_AUTHENTICATED;
		}
		// Feature is not yet supported by this version of the server
		else if (!SpringboardFeature.LETTERS.isServerSupported()){
			return WPAccessResult.MISSING_SERVER_UPDATE;
		}
		// Feature is not turned on in Security
		else if (!SpringboardFeature.LETTERS.isSecurityEnabled()) {
			return WPAccessResult.MISSING_SECURITY;
		}
		// The client will have access
		else {
			return WPAccessResult.ACCESS_ALLOWED;
		}
	}

	/**
	 * Method: makeLettersIntent
	 * Description: Creates a new intent to access the letters activity.
	 */
	public static Intent makeLettersIntent(@NonNull Context context) {
		if (accessResultForLetters() != WPAccessResult.ACCESS_ALLOWED) {
			// Any result other than ACCESS_ALLOWED returns null, so callers must null-check.
			return null;
		}

		// The activity opened is the one LETTERS maps to.
		return new Intent(context, SpringboardFeature.LETTERS.getActivityClass());
	}

}
