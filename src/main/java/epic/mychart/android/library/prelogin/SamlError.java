/*
 * Maps SAML login status codes to constants and turns each into a user-facing error message. Each
 * constant carries a fixed integer code, and `toSamlError` looks one up by that code. Message text
 * comes from the `getErrorMessage` method: a generic string by default, with many constants
 * overriding it with a specific string. `getErrorMessageWithCode` combines the message and the
 * code. The login web client instead resolves constants by name from a `status` query value,
 * falling back to `UNKNOWN_ERROR` when the name does not match.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

/**
 * Enum class for SAML errors regarding its mapped values and error message
 */
public enum SamlError {
    /**
     * The only constant whose message is empty, so `getErrorMessageWithCode` returns "" for it,
     * and the login web client then treats the page as having no error.
     */
    SUCCESS(0) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return ""; // No error message for a successful login
        }
    },
    /**
     * Constants declared without a body, such as this one, inherit the default `getErrorMessage`
     * and show the generic SAML error string.
     */
    PENDING(1),
    INVALID_CONFIGURATION(2),
    CONFIGURATION_ABSENT(3),
    INVALID_CREDENTIAL(4),
    SESSION_EXPIRED(5) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_session_expire);
        }
    },
    REPLAY_ATTACK(6) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_replay_attack);
        }
    },
    UNKNOWN_ERROR(7),
    NO_PATIENT_ACCOUNT(8) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_no_account);
        }
    },
    /**
     * Shares its message text with `NO_PATIENT_ACCOUNT`, so the two are told apart only by the
     * code that `getErrorMessageWithCode` appends (9 versus 8).
     */
    NO_MYCHART_ACCOUNT(9) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_no_account);
        }
    },
    NO_LOGIN_TOKEN(10),
    INVALID_IDP(11),
    PATIENT_ON_OTHER_DEPLOYMENT(12),
    DB_IN_SRO(13) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_readonly);
        }
    },
    LOGIN_FAILURE(14) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_login_failure);
        }
    },
    PASSWORD_EXPIRED(15),
    LOGIN_INACTIVE(16) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_login_inactive);
        }
    },
    LOGIN_DELETED(17) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_login_alert_login_deleted_error);
        }
    },
    LOGIN_EXPIRED(18) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_login_alert_login_expired_error);
        }
    },
    UNAUTHORIZED_WEB_SITE(19) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_unauthorized_website);
        }
    },
    NON_HOME_ACCESS(20) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_non_home_access);
        }
    },
    REHOME_OR_MERGE_IN_PROGRESS(21) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_rehome_or_merge_in_progress);
        }
    },
    REMOTELY_AUTHORIZED(22),
    REMOTE_AUTHORIZATION_FAILED(23) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_remote_authorization_failed);
        }
    },
    PROXY_ACCOUNT_ONLY(24) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_login_alert_proxy_account_only_error);
        }
    },
    MAXIMUM_ATTEMPTS_EXCEEDED(25) {
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_login_alert_maximum_attampts_exceeded_error);
        }
    },
    SAME_DEPLOYMENT_PROXY_LOGIN(26);

    /**
     * Codes run from 0 to 26 in declaration order with no repeats, so each code matches at most
     * one constant.
     */
    private final int value;

    SamlError(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * @param value  The enum value to retrieve
     *
     * @return       The SamlError Enum of the passed value
     */
    public static SamlError toSamlError(int value) {
        // Linear scan over all constants. An unmatched code, such as 99 or -1, yields
        // `UNKNOWN_ERROR` (code 7) instead of null.
        for (SamlError e : values()) {
            if (e.getValue() == value) {
                return e;
            }
        }
        return UNKNOWN_ERROR;
    }

    /**
     * @param context           The context required by some string id's
     *
     * @return                  The error string associated with the SamlError object
     */
    public String getErrorMessage(@NonNull Context context) {
        return context.getString(R.string.wp_prelogin_saml_error_default);
    }

    /**
     * @param context           The context required by some string id's
     *
     * @return                  The error string formatted together with the SamlError value,
     * or an empty string if there is no error message
     */
    public String getErrorMessageWithCode(@NonNull Context context) {
        String errorMessage = getErrorMessage(context);
        // A blank message skips formatting, so a code is never shown without text; in this enum
        // only `SUCCESS` takes this path.
        if(StringUtils.isNullOrWhiteSpace(errorMessage)) {
            return "";
        }
        // The format string receives the message first and the numeric code second; for example,
        // `LOGIN_FAILURE` passes its login-failure text and 14.
        String errorCode = String.format(context.getString(R.string.wp_prelogin_saml_error_code), errorMessage, this.value);
        return errorCode;
    }
}
