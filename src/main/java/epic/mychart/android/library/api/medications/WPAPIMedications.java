package epic.mychart.android.library.api.medications;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

/*
Class: WPAPIMedications
Description: Dealing with the Medications feature within MyChart.  Ability to access access the feature where it can be
             added to a menu, or access several simple properties related to the feature.
*/
public final class WPAPIMedications {

    private WPAPIMedications() { }

	/**
	 * Returns the activity descriptor of the medications feature.
	 */
	public static String getMyChartNowFeatureName() {
        // This returns the activity descriptor of MEDICATIONS_LIST, not a display title, and it is
        // returned with no access check.
        return SpringboardFeature.MEDICATIONS_LIST.getActivityDescriptor();
    }

    /*
    Method: accessResultForMedications
    Description: Whether or not the client has access to the medications feature - represents result to client and server.
    Returns: WPAccessResult
     */
    public static WPAccessResult accessResultForMedications() {
        // Check for NOT_AUTHENTICATED
        if (!TextViewUtils.isAuthenticated()) {
            // Checks run in order; the first failure is reported, so authentication outranks
            // server and security results.
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // Feature is not yet supported by this version of the server
        else if (!SpringboardFeature.MEDICATIONS_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        // Feature is not turned on in Security
        else if (!SpringboardFeature.MEDICATIONS_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        // The client will have access
        else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /*
	Method: makeMedicationsIntent
	Description: Creates a new intent to access the medications activity.
	Returns: Intent
	 */
    public static Intent makeMedicationsIntent(@NonNull Context context) {
        if (accessResultForMedications() != WPAccessResult.ACCESS_ALLOWED) {
            // Every result other than ACCESS_ALLOWED returns null rather than throwing; callers
            // must check before starting it.
            return null;
        }

        // The activity opened is the one MEDICATIONS_LIST maps to.
        return new Intent(context, SpringboardFeature.MEDICATIONS_LIST.getActivityClass());
    }

}
