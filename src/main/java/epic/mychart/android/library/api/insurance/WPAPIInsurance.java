package epic.mychart.android.library.api.insurance;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextViewUtils;

/*
Class: WPAPIInsurance
Description: The insurance API. Allows the outside application to access information about insurance policies held by the
             active Patient Context.
*/
public final class WPAPIInsurance {

    private WPAPIInsurance() {}

    /*
    Method: accessResultForInsurance
    Description: Whether or not the client has access to the insurance feature - represents result to client and server.
    Returns: WPAccessResult
     */
    public static WPAccessResult accessResultForInsurance() {
        // Check for NOT_AUTHENTICATED
        if (!TextViewUtils.isAuthenticated()) {
            // The first failing check decides the result, so authentication outranks the server
            // and security checks.
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // Feature is not yet supported by this version of the server
        else if (!SpringboardFeature.INSURANCE.isServerSupported()){
            // Server support is checked before security, so an older server reports
            // MISSING_SERVER_UPDATE even when security is off.
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        // Feature is not turned on in Security
        else if (!SpringboardFeature.INSURANCE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        // The client will have access
        else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /*
    Method: makeInsuranceIntent
    Description: Creates a new intent to access the insurance activity.
    Returns: Intent
     */
    public static Intent makeInsuranceIntent(@NonNull Context context) {
        if (accessResultForInsurance() != WPAccessResult.ACCESS_ALLOWED) {
            // Every result other than ACCESS_ALLOWED gives null; callers must check before
            // starting the intent.
            return null;
        }

        // The activity opened is the one INSURANCE maps to.
        return new Intent(context, SpringboardFeature.INSURANCE.getActivityClass());
    }

}
