/*
 * Maps each validation outcome to user text from the module's string resources:
 * getTitleForErrorMessage gives a title only for the statuses shown as an alert, and
 * getErrorMessage gives the body for every status, choosing the expired-code wording by workflow.
 * The Context is needed only to read the strings.
 */
package com.brivitra.patientengagement.authentication.enums;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.google.gson.annotations.SerializedName;

/**
 * The outcome of validating a two-factor code. Gson maps the numeric codes in the JSON to these
 * constants.
 */
public enum ValidateCodeStatus {
    @SerializedName("0") Unknown,
    @SerializedName("1") Success,
    @SerializedName("2") IncorrectCode,
    @SerializedName("3") CodeExpired,
    @SerializedName("4") AccountDisabled,
    @SerializedName("5") MustLogout;

    /**
     * Gets the title of the alert shown for this status. Only the statuses that end the workflow
     * (AccountDisabled and MustLogout) have a title; the others are shown as a toast.
     *
     * @return the title, or an empty string
     */
    public String getTitleForErrorMessage(Context context) {
        switch (this) {
            case AccountDisabled:
                return context.getString(R.string.wp_two_factor_error_account_disabled_title);
            case MustLogout:
                return context.getString(R.string.wp_two_factor_error_must_logout_title);
            default:
                // An empty string rather than null, so the result can be used without a null
                // check.
                return "";
        }
    }

    /**
     * Gets the error message for this status.
     *
     * @param workflow the two factor workflow; a post-login workflow tells the user a new code is
     *                 needed to change the setting, a login workflow to log in
     * @return the error message
     */
    public String getErrorMessage(Context context, TwoFactorWorkflow workflow) {
        switch (this) {
            case IncorrectCode:
                return context.getString(R.string.wp_two_factor_error_incorrect_code);
            case CodeExpired:
                // A null workflow falls back to the pre-login text, as Unknown and Login do; OptIn
                // or OptOut gives the post-login text.
                return context.getString(workflow != null && workflow.isPostLoginWorkflow()
                        ? R.string.wp_two_factor_error_code_expired_postlogin
                        : R.string.wp_two_factor_error_code_expired_prelogin);
            case AccountDisabled:
                return context.getString(R.string.wp_two_factor_error_account_disabled_message);
            case MustLogout:
                return context.getString(R.string.wp_two_factor_error_must_logout_message_code);
            default:
                // Unknown and Success both land here and get the generic unknown-error text.
                return context.getString(R.string.wp_two_factor_error_unknown);
        }
    }
}
