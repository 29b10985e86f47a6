package com.brivitra.patientengagement.authentication.models;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.google.gson.annotations.SerializedName;

/**
 * Internal model class for the result of a two factor web service response.
 */
public class TwoFactorResult {

    @SerializedName("Success")
    private boolean success;

    @SerializedName("PasswordVerified")
    private boolean passwordVerified;

    @SerializedName("PhoneInvalid")
    private boolean phoneInvalid;

    @SerializedName("EmailInvalid")
    private boolean emailInvalid;

    @SerializedName("MustLogout")
    private boolean mustLogout;

    /**
     * On two factor failure, get the title for the alert based on the failure details
     *
     * @param context - the context
     * @return - the two factor failure title
     */
    public String getErrorTitle(Context context) {
        // Only the must-logout case has a title. Every other failure yields an empty string.
        if (getMustLogout()) {
            return context.getString(R.string.wp_two_factor_error_must_logout_title);
        }
        return "";
    }


    /**
     * On two factor failure, get the error message based on the failure details
     *
     * @param context - the context
     * @param workflow the two factor workflow
     * @return - the two factor failure message
     */
    public String getErrorMessage(Context context, TwoFactorWorkflow workflow){
        // workflow must be non-null whenever must-logout, email and phone flags are all false,
        // because it is read only in that case. Success is never consulted here.
        int errorMessageId;

        //In order of precedence, check against what errors occurred, and choose the corresponding string ID for the error message;
        if (getMustLogout()){
            // Must-logout wins even when email or phone is also flagged invalid.
            errorMessageId = R.string.wp_two_factor_error_must_logout_message_password;
        } else if (getEmailInvalid()){
            errorMessageId = R.string.wp_two_factor_error_invalid_email;
        } else if (getPhoneInvalid()){
            errorMessageId = R.string.wp_two_factor_error_invalid_phone;
        } else if (!getPasswordVerified() && workflow.isPostLoginWorkflow()){
            // An unverified password is reported only in post-login workflows. Otherwise it falls
            // through to the generic message.
            errorMessageId = R.string.wp_two_factor_error_incorrect_password;
        }
        else {
            //Unknown, default failure message
            errorMessageId = R.string.wp_two_factor_error_unknown;
        }

        return context.getString(errorMessageId);
    }

    /**
     * Neither error helper reads this flag, so they return text whether or not the call succeeded.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * True when the failure ends the workflow: the server requires the user to log out, which is
     * also the only failure that has an alert title.
     */
    public boolean isFatalError() {
        return getMustLogout();
    }

    public boolean getPasswordVerified() {
        return passwordVerified;
    }

    public boolean getPhoneInvalid() {
        return phoneInvalid;
    }

    public boolean getEmailInvalid() {
        return emailInvalid;
    }

    public boolean getMustLogout() {
        return mustLogout;
    }
}
